/*
 * Exercises PlayerConnection without the UI. Each check goes through ui(), which drains the main
 * looper so the published PlaybackUi reflects the calls before it. The tests cover queue moves and
 * removals around the current song, the cycles of repeat and shuffle, and the volume ReplayGain
 * sets.
 */
package com.mivaza.app

import android.net.Uri
import android.os.Looper
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.mivaza.app.data.Song
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HarnessApp::class)
class PlayerRulesTest {
    private val app = ApplicationProvider.getApplicationContext<HarnessApp>()
    private val player = PlayerConnection(app)

    private fun song(name: String, gain: Float? = null) = Song(
        Uri.fromFile(File(app.cacheDir, "$name.wav")).toString(), name, "A", "", 0, 0, 0, "wav", replayGainDb = gain,
    )

    /**
     * Player updates reach ui only after the main looper runs, so every read idles it first.
     */
    private fun ui(): PlaybackUi { shadowOf(Looper.getMainLooper()).idle(); return player.ui.value }
    private fun order() = ui().queue.map { it.title }

    @Test fun queueMovesAndRemovesKeepTheCurrentSong() {
        val (a, b, c) = listOf("a", "b", "c").map { song(it) }
        player.play(listOf(a, b, c), b)
        assertEquals(listOf("a", "b", "c"), order())
        assertEquals("b", ui().title)
        // Moves "c" from index 2 to the front, while "b" stays the current song.
        player.move(2, 0)
        assertEquals(listOf("c", "a", "b"), order())
        player.move(0, 3) // out of range: nothing moves
        assertEquals(listOf("c", "a", "b"), order())
        // Removes "a" at index 1. The current song is still "b".
        player.remove(1)
        assertEquals(listOf("c", "b"), order())
        assertEquals("b", ui().title)
        player.addToQueue(song("d"))
        assertEquals(listOf("c", "b", "d"), order())
        // A queue id maps back to its Song through player.song.
        assertEquals("d", player.song(ui().queue[2].id)?.title)
    }

    @Test fun repeatCyclesThroughThreeModesAndShuffleToggles() {
        player.play(listOf(song("a")), song("a"))
        // Three cycles from the start give all, one, then off again.
        val seen = (1..3).map { player.cycleRepeat(); ui().repeat }
        assertEquals(listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF), seen)
        player.toggleShuffle()
        assertTrue(ui().shuffle)
        player.toggleShuffle()
        assertEquals(false, ui().shuffle)
    }

    @Test fun replayGainSetsTheVolumeNeverAboveOne() {
        val quiet = song("q", -6f)
        val loud = song("l", 6f)
        val plain = song("p")
        player.play(listOf(quiet, loud, plain), quiet)
        ui()
        // −6 dB gives 10^(−6/20) ≈ 0.501 of full volume.
        assertEquals(0.501f, player.player.volume, 0.01f)
        player.playAt(2); ui()
        // A song without gain plays at full volume.
        assertEquals(1f, player.player.volume, 0f)
        player.playAt(0); ui()
        // Next from the quiet song lands on the +6 dB one, whose 1.995 factor is capped at 1.
        player.next(); ui()
        assertEquals(1f, player.player.volume, 0f)
    }
}
