/*
 * Requests notification permission and restores stored language, player style and UI settings
 * before setContent, then shows the UI. Launch intent extras trigger diagnostics: a coroutine
 * probe, and a PCM dump that the USB permission callback runs on a background thread after the USB
 * probe.
 */
package com.mivaza.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.mivaza.app.data.LanguagePref
import com.mivaza.app.data.PlayerStyleState
import com.mivaza.app.data.UiSettings
import com.mivaza.app.data.neteaseProbe
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field so registration happens before the activity starts, as the result API
     * requires; the result is ignored.
     */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Launches the request without waiting, so onCreate carries on at once.
        askForPermissions()
        LanguagePref.applyStored(this)  // apply saved in-app language
        PlayerStyleState.load(this)     // load persisted player style
        UiSettings.load(this)
        setContent { LocalMusicApp() }
        // 诊断：启动携带 neteaseprobe=<关键字> 时，探测网易云各接口并写进日志（LMNetease）。
        intent?.getStringExtra("neteaseprobe")?.let { lifecycleScope.launch { neteaseProbe(it) } }
        // 为 USB 音频设备申请权限，结果返回后再探测 USB 音频。
        runCatching {
            // The enclosing runCatching swallows exceptions thrown while setting up the permission
            // request.
            com.mivaza.app.data.UsbAudioPermission.ensure(this) { granted ->
                android.util.Log.i("LMUsb", "USB 权限已授予 = $granted")
                com.mivaza.audio.playback.UsbAudioProbe.probe(this) {}
                // 诊断：启动携带 --ez pcmdump true 时，把音频文件解码为 PCM 转储到 Download/lmflac。
                if (intent?.getBooleanExtra("pcmdump", false) == true) runCatching {
                    // A plain thread keeps file decoding off the main thread, and the inner
                    // runCatching stops a failure from escaping the thread.
                    Thread {
                        runCatching {
                            // 优先专用测试 FLAC，其次取目录中最大的音频文件
                            val test = java.io.File("/storage/emulated/0/Download/_usbtest.flac")
                            // The test file is used only if it is a non-empty regular file.
                            val f = if (test.isFile && test.length() > 0) test else {
                                val exts = listOf(".flac", ".mp3", ".m4a", ".wav")
                                // Only direct children of existing folders are scanned, and the
                                // largest file over 3,000,000 bytes with a listed extension
                                // (matched case-insensitively) wins; for example, a 10 MB song.MP3
                                // beats a 4 MB a.flac.
                                listOf("/storage/emulated/0/Download/lmflac", "/storage/emulated/0/Music")
                                    .map { java.io.File(it) }
                                    .filter { it.isDirectory }
                                    .flatMap { it.listFiles()?.toList() ?: emptyList() }
                                    .filter { it.isFile && it.length() > 3_000_000 && exts.any { e -> it.name.lowercase().endsWith(e) } }
                                    .maxByOrNull { it.length() }
                            }
                            if (f == null) { android.util.Log.i("LMUsb", "PCM导出：没找到文件"); return@runCatching }
                            // Overwritten on each run; a missing lmflac folder makes opening fail,
                            // which the runCatching absorbs.
                            val out = java.io.File("/storage/emulated/0/Download/lmflac/_pcm_dump.raw")
                            out.outputStream().use { os ->
                                android.util.Log.i("LMUsb", "PCM导出：开始 ${f.absolutePath}")
                                val bytes = com.mivaza.audio.playback.UsbPcmDecoder.decodeTo(f.absolutePath, os)
                                android.util.Log.i("LMUsb", "PCM导出：完成 $bytes 字节 -> ${out.absolutePath}")
                            }
                        }
                    }.start()
                }
            }
        }
    }

    private fun askForPermissions() {
        // 只申请通知权限。
        val toAsk = listOf(Manifest.permission.POST_NOTIFICATIONS)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Nothing is launched when every permission is already granted.
        if (toAsk.isNotEmpty()) permissions.launch(toAsk.toTypedArray())
    }
}
