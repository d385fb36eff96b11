/*
 * Drives the glass wheel player style through the harness. Turning the wheel 60° on the Pause
 * control moves the selected queue row forward, and turning back moves it back. A double tap then
 * plays Beta and a single tap pauses it. The two dumps show this by the Pause and Play
 * descriptions after the player menu.
 */
package com.mivaza.app

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Test

class GlassPlayerTest : HarnessTest() {
    private val dir = Files.createTempDirectory("glass").toFile()
    /**
     * 8000 × 60 samples at 8 kHz make a one-minute song, so no song ends during the waits.
     */
    private fun song(title: String) = AudioFiles.wav(File(dir, "$title.wav"), 8000, 16, 1, 8000 * 60, title, "Ann").path

    @Test fun wheelStepsThroughTheQueueTapPausesDoubleTapPlaysTheNext() {
        val t = run(
            "music ${song("Alpha")}", "music ${song("Beta")}", "music ${song("Gamma")}", "start", "tap Settings", "tap Player style",
            "tap Glass wheel", "tap Library", "tap Alpha", "wait 1000", "selected", "turn Pause 60", "selected", "turn Pause -60", "selected",
            "doubletap Pause", "wait 1000", "dump", "tap Pause", "wait 1000", "dump",
        )
        assertTrue(t.contains("> selected\nselected: Alpha · Ann\n> turn Pause 60\n> selected\nselected: Beta · Ann\n> turn Pause -60\n> selected\nselected: Alpha · Ann\n"))
        val (next, paused) = t.split("> dump").drop(1).map { it.substringAfter("desc: Player menu") }
        assertTrue(next.startsWith("\ntext: Beta\n") && next.contains("desc: Pause\n"))
        assertTrue(paused.startsWith("\ntext: Beta\n") && paused.contains("desc: Play\n"))
    }
}
