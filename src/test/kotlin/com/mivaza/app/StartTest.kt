/*
 * Checks that tapping Settings shows Rescan, and that dragging the pill from Settings to Playlists
 * switches to the page with New playlist.
 */
package com.mivaza.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : HarnessTest() {
    @Test fun tappingATabOrDraggingThePillSwitchesPage() {
        val t = run("start", "tap Settings", "dump", "drag Settings Playlists", "dump").split("> drag")
        assertTrue(t[0].contains("text: Rescan"))
        assertFalse(t[1].contains("text: Rescan"))
        assertTrue(t[1].contains("New playlist"))
    }
}
