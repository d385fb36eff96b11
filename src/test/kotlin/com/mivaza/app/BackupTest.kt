package com.mivaza.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.mivaza.app.data.BackupManager
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** run1..run3 are three starts of one device, in name order: export, change and restore, next start (a favorite, a stored cover, a setting). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BackupTest : HarnessTest() {
    companion object {
        val dir: File = Files.createTempDirectory("backup").toFile()
        val device = File(dir, "device")
        val zip = File(dir, "out/backup.zip")
    }

    private fun lyricsSwitch(dump: String) = dump.substringAfter("text: Scrape lyrics\n").substringBefore("\n")

    @Test fun run1ExportsFavoriteCoverAndSetting() {
        val song = AudioFiles.wav(File(dir, "Song.wav"), 8000, 16, 1, 8000 * 30, "Song", "Ann")
        val png = File(dir, "c.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val t = run(
            "music $song", "start", "wait 500", "tap Song ⋮", "tap Pick cover", "pick $png", "tap Song", "wait 500", "tap Add to favorites", "back",
            "tap Settings", "tap Scrape lyrics", "tap Export backup", "pick $zip", "wait 500", "toast", device = device,
        )
        assertTrue(t, t.contains("toast: 备份已导出"))
    }

    @Test fun run2ChangesThenRestores() {
        val t = run(
            "start", "tap Favorites", "tap Song", "wait 500", "tap Remove from favorites", "back", "tap Settings", "tap Scrape lyrics",
            "tap Restore original covers", "tap Restore backup", "pick $zip", "toast", "dump", "tap Favorites", "dump", device = device,
        )
        assertTrue(t, t.contains("toast: Restored the original covers of 1 songs\ntoast: 备份已解包 · 完全退出并重新打开应用后生效"))
        val (settings, favorites) = t.split("> dump").drop(1)
        assertEquals("toggle: Off", lyricsSwitch(settings))
        assertTrue(favorites, favorites.contains("text: No favorite songs yet"))
    }

    @Test fun run3NextStartHasTheBackup() {
        val t = run("start", "tap Favorites", "dump", "tap Settings", "dump", device = device)
        val (favorites, settings) = t.split("> dump").drop(1)
        assertTrue(favorites, favorites.contains("desc:  封面\ndesc: Song ⋮"))
        assertEquals("toggle: On", lyricsSwitch(settings))
    }

    @Test fun archiveBranches() {
        val app = ApplicationProvider.getApplicationContext<HarnessApp>()
        fun archive(vararg names: String) = Uri.fromFile(File.createTempFile("backup", ".zip").apply {
            ZipOutputStream(outputStream()).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()); z.closeEntry() } }
        })
        // Nothing usable: a failure, with no stage and no marker left behind.
        assertFalse(BackupManager.restore(app, archive("meta.json", "notes/a.txt", "../x")))
        assertFalse(BackupManager.hasPendingRestore(app))
        assertFalse(File(app.filesDir, "restore-pending").exists())
        // Only the allowed folders, and nothing that climbs out of them, is restored.
        assertTrue(BackupManager.restore(app, archive("covers/a.user", "notes/b.txt", "covers/../../y", "lyrics/c.lrc")))
        assertTrue(BackupManager.hasPendingRestore(app))
        // An archive without a library keeps the library that is there.
        val db = File(app.dataDir, "databases/library.db").apply { parentFile!!.mkdirs(); writeText("db") }
        BackupManager.applyPendingRestore(app)
        assertEquals("db", db.readText())
        assertTrue(File(app.filesDir, "covers/a.user").isFile && File(app.filesDir, "lyrics/c.lrc").isFile)
        assertFalse(File(app.filesDir, "notes").exists() || File(app.filesDir, "y").exists() || File(app.filesDir.parentFile, "y").exists())
        assertFalse(BackupManager.hasPendingRestore(app) || File(app.filesDir, "restore-pending").exists())
    }
}
