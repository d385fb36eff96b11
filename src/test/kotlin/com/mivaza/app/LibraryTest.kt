/*
 * Checks the library built from the Music folder: the first scan's list and quality counters, how
 * search filters it, and that Rescan picks up added files and drops deleted ones. `rm` deletes
 * straight from the folder, so the change can show only after the Rescan tap. The second test
 * covers an empty folder.
 */
package com.mivaza.app

import android.os.Environment
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest : HarnessTest() {
    private val dir = Files.createTempDirectory("lib").toFile()

    // `rm <name>`: deletes a file from the Music folder.
    override fun step(line: String) = if (line.startsWith("rm ")) {
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), line.drop(3)).delete(); Unit
    } else super.step(line)

    @Test fun scanListsSearchesAndRescans() {
        val a = AudioFiles.flac(File(dir, "a.flac"), 96000, 24, 2, 96000, "TITLE=Alpha", "ARTIST=Ann", "ALBUM=Hills")
        val b = AudioFiles.wav(File(dir, "b.wav"), 44100, 16, 2, 441, "Beta", "Bob")
        val c = AudioFiles.wav(File(dir, "c.wav"), 48000, 16, 1, 480, "Gamma", "Cid")
        val t = run(
            "music $a", "music $b", "start", "wait 1000", "dump",
            "tap Search title, artist or album", "type bob", "dump", "type zz", "dump",
            "tap Clear search", "rm b.wav", "music $c", "tap Settings", "tap Rescan", "wait 1000", "tap Library", "dump",
        )
        // The four dumps in script order: the full list, the search for "bob", the search with
        // "zz" added, and the list after the rescan.
        val (all, bob, none, rescanned) = t.split("> dump").drop(1)
        // Both songs count as lossless, but only the 96 kHz 24-bit FLAC counts under Hi-Res.
        listOf("Alpha", "Ann", "FLAC · 24bit · 96.0kHz", "Beta", "Bob", "WAV · 16bit · 44.1kHz", "All 2", "Lossless 2", "Hi-Res 1")
            .forEach { assertTrue(it, all.contains("text: $it\n")) }
        assertTrue(bob.contains("text: Beta\n") && !bob.contains("text: Alpha\n"))
        assertTrue(none.contains("text: No matching songs"))
        // Gamma was copied in after the first scan, so it appears only because Rescan read the
        // folder again.
        assertTrue(rescanned.contains("text: Gamma\n") && rescanned.contains("text: Alpha\n"))
        // Beta's file was removed before the rescan, so its row must be gone.
        assertFalse(rescanned.contains("text: Beta\n"))
    }

    @Test fun emptyFolderShowsEmptyLibrary() {
        assertTrue(run("start", "wait 500", "dump").contains("text: No songs in the library yet"))
    }
}
