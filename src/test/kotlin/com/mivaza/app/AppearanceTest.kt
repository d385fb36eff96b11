package com.mivaza.app

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.junit.Test

class AppearanceTest : HarnessTest() {
    private val dir = Files.createTempDirectory("shots").toFile()
    private fun brightness(name: String) = ImageIO.read(File(dir, name)).getRGB(5, 300).let { (it shr 8) and 0xFF }

    @Test fun appearanceLanguageAndStyleApplyAtOnceAndSurviveARestart() {
        val t = run("start", "tap Settings", "shot $dir/dark.png", "tap Skin", "tap Material 3", "tap Mode", "tap Light", "tap Accent", "tap Green",
            "tap Player style", "tap Glass wheel", "tap Wheel tint", "tap Custom", "dump", "shot $dir/light.png", "tap Language", "tap 中文", "dump", "restart", "dump")
        val (changed, chinese, restarted) = t.split("> dump").drop(1)
        for (s in listOf("Material 3", "Light", "Green", "Glass wheel", "Custom", "Hue 215°")) assertTrue(s, changed.contains("text: $s\n"))
        for (s in listOf(chinese, restarted)) for (w in listOf("外观", "Material 3", "浅色", "绿", "玻璃转盘", "自定义", "中文", "色相 215°")) assertTrue(w, s.contains("text: $w\n"))
        assertTrue(brightness("dark.png") < 0x40 && brightness("light.png") > 0xC0)
    }

    @Test fun unknownStoredChoicesFallBack() {
        ApplicationProvider.getApplicationContext<HarnessApp>().getSharedPreferences("settings", 0).edit().putString("uiSkin", "x")
            .putString("uiMode", "x").putString("uiAccent", "x").putString("language", "fr").putString("playerStyle", "x").putInt("wheelTint", 99).commit()
        val t = run("start", "tap Settings", "dump")
        for (s in listOf("Nothing", "Dark", "Wallpaper", "System", "Wave", "Custom")) assertTrue(s, t.contains("text: $s\n"))
    }
}
