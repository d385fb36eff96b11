/*
 * Plays scripted user steps through the player page and splits each transcript on its dumps.
 * player() keeps only the text lines after the Close player description, since the player page is
 * dumped after the main screen. One test covers tapping a song, skipping to the next one, and
 * reordering and adding to the queue. The other imports LRC files and follows the marked lyric
 * line during playback.
 */
package com.mivaza.app

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : HarnessTest() {
    private val dir = Files.createTempDirectory("player").toFile()
    private fun song(title: String, artist: String) =
        AudioFiles.wav(File(dir, "$title.wav"), 8000, 16, 1, 8000 * 60, title, artist).path

    /** What the player page shows in a dump (it lies over the main screen, so it comes last). */
    private fun player(dump: String) = dump.substringAfter("desc: Close player").lines().filter { it.startsWith("text: ") && it != "text: No lyrics" }

    @Test fun tapPlaysTheListAndTheQueueReorders() {
        val t = run(
            "music ${song("Alpha", "Ann")}", "music ${song("Beta", "Bob")}", "start",
            "tap Alpha", "wait 2000", "dump", "tap Next", "wait 500", "dump", "tap Show queue", "dump", "tap Move down", "dump",
            "back", "tap Beta ⋮", "tap Add to queue", "toast", "tap Open player", "tap Show queue", "dump",
        )
        val (playing, next, queue, moved, added) = t.split("> dump").drop(1).map(::player)
        assertEquals(listOf("text: Alpha", "text: Ann", "text: WAV · 16bit · 8.0kHz"), playing.take(3))
        // The fourth line is the position, which must have moved off 0:00 after two seconds of
        // play.
        assertNotEquals("text: 0:00", playing[3])
        // 480000 samples at 8 kHz make the one-minute total shown.
        assertEquals("text: 1:00", playing[4])
        assertEquals("text: Beta", next[0])
        // After the title and artist of each song, the queue lists Alpha first, then Beta.
        assertEquals(listOf("text: Play queue", "text: Alpha", "text: Ann", "text: Beta", "text: Bob"), queue.take(5))
        // "Move down" moved Alpha below Beta.
        assertEquals(listOf("text: Play queue", "text: Beta", "text: Bob", "text: Alpha", "text: Ann"), moved.take(5))
        assertTrue(t.contains("toast: Added to the queue\n"))
        // Skipping the "Play queue" heading, every even line is a title and every odd line an
        // artist: the queue is Beta, Alpha and then the added Beta.
        assertEquals(listOf("text: Beta", "text: Alpha", "text: Beta"), added.drop(1).take(6).filterIndexed { i, _ -> i % 2 == 0 })
    }

    @Test fun importedLrcShowsInThePlayerWithTheCurrentLineMarked() {
        val lrc = File(dir, "Alpha.lrc").apply { writeText("[ti:Alpha]\n[00:00.00]first words\n[00:02.50]second words\n[00:40.00]last words\n") }
        val other = File(dir, "Nobody.lrc").apply { writeText("[00:00.00]not for any song\n") }
        val t = run(
            "music ${song("Alpha", "Ann")}", "start", "tap Settings", "tap Import LRC lyrics", "pick ${lrc.path} ${other.path}", "toast",
            "tap Library", "tap Alpha", "tap first words", "selected", "wait 3000", "selected", "dump",
        )
        // Alpha.lrc pairs with the song Alpha by name, while Nobody.lrc matches no song.
        assertTrue(t, t.contains("toast: Lyrics imported: 1, unmatched 1\n"))
        // Tapping the first line and waiting 3 s moves the mark past the 2.5 s tag to the second
        // line.
        assertTrue(t, t.contains("> selected\nselected: first words\n> wait 3000\n> selected\nselected: second words\n"))
        assertEquals(listOf("text: first words", "text: second words", "text: last words"), player(t.substringAfterLast("> dump")).take(3))
    }
}
