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

/** run1..run3 are three starts of one device, in name order: export, change and restore, next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BackupTest : HarnessTest() {
    companion object {
        val dir: File = Files.createTempDirectory("backup").toFile()
        val device = File(dir, "device")
        val zip = File(dir, "out/backup.zip")
    }

    private fun lyricsSwitch(dump: String) = dump.substringAfter("text: Scrape lyrics\n").substringBefore("\n")

    @Test fun run1ExportsCoverAndSetting() {
        val song = AudioFiles.wav(File(dir, "Song.wav"), 44100, 16, 2, 441, "Song", "Ann")
        val png = File(dir, "c.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val t = run(
            "music $song", "start", "wait 500", "tap Song ⋮", "tap Pick cover", "pick $png", "dump",
            "tap Settings", "tap Scrape lyrics", "tap Export backup", "pick $zip", "wait 500", "toast", device = device,
        )
        assertTrue(t, t.contains("desc:  封面"))
        assertTrue(t, t.contains("toast: 备份已导出"))
    }

    @Test fun run2ChangesThenRestores() {
        val t = run(
            "start", "tap Settings", "tap Scrape lyrics", "tap Restore original covers", "tap Restore backup", "pick $zip", "toast",
            "dump", "tap Library", "dump", device = device,
        )
        assertTrue(t, t.contains("toast: 备份已解包 · 完全退出并重新打开应用后生效"))
        val (settings, library) = t.split("> dump").drop(1)
        assertEquals("toggle: Off", lyricsSwitch(settings))
        assertFalse(library.contains("封面"))
    }

    @Test fun run3NextStartHasTheBackup() {
        val t = run("start", "wait 500", "dump", "tap Settings", "dump", device = device)
        val (library, settings) = t.split("> dump").drop(1)
        assertTrue(library, library.contains("text: Song") && library.contains("desc:  封面"))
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
        BackupManager.applyPendingRestore(app)
        assertTrue(File(app.filesDir, "covers/a.user").isFile && File(app.filesDir, "lyrics/c.lrc").isFile)
        assertFalse(File(app.filesDir, "notes").exists() || File(app.filesDir, "y").exists() || File(app.filesDir.parentFile, "y").exists())
        assertFalse(BackupManager.hasPendingRestore(app) || File(app.filesDir, "restore-pending").exists())
    }
}
