/*
 * Covers favorites and playlists. Two harness scripts drive the heart button and the playlist
 * menus end to end, and a third test calls PlaylistStore directly against the application context.
 * Each script splits its transcript on each dump and checks the pieces in order. The playlist
 * script also saves a screenshot after picking a cover, so the cover's green pixels can be
 * counted.
 */
package com.mivaza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.mivaza.app.data.PlaylistStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ListsTest : HarnessTest() {
    private val dir = Files.createTempDirectory("lists").toFile()

    @Test fun theHeartAddsTheSongToTheFavoritesPage() {
        val a = AudioFiles.wav(File(dir, "a.wav"), 8000, 16, 1, 8000 * 30, "Alpha", "Ann")
        val b = AudioFiles.wav(File(dir, "b.wav"), 8000, 16, 1, 8000 * 30, "Beta", "Bob")
        val t = run(
            "music $a", "music $b", "start", "wait 800", "tap Favorites", "dump", "tap Library", "tap Beta", "wait 500",
            "tap Add to favorites", "back", "tap Favorites", "dump", "tap Beta", "wait 500", "tap Remove from favorites", "back", "dump",
        )
        // Keeps only the text before the Library and Playlists tab labels, so the checks cover
        // what lies above them and not what follows.
        val (empty, one, removed) = t.split("> dump").drop(1).map { it.substringBefore("text: Library\ntext: Playlists") }
        assertTrue(t, empty.contains("text: No favorite songs yet"))
        // Only Beta was hearted, so Alpha must not appear on the favorites page.
        assertTrue(t, one.contains("desc: Beta ⋮") && !one.contains("Alpha"))
        assertTrue(t, removed.contains("text: No favorite songs yet"))
    }

    @Test fun playlistIsCreatedFilledRenamedCoveredAndDeleted() {
        val a = AudioFiles.wav(File(dir, "a.wav"), 44100, 16, 2, 441, "Alpha", "Ann")
        // A 64×64 all-green image gives 4096 green pixels. The shot must show more than 500 of
        // them for the cover to count as drawn.
        val green = File(dir, "green.png").also { f ->
            f.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val shot = File(dir, "shot.png")
        // "type  2" keeps its leading space after the verb, so the name "Mix" becomes "Mix 2".
        val t = run(
            "music $a", "start", "wait 800", "tap Playlists", "tap New playlist", "tap OK", "dump", "type Mix", "tap OK",
            "tap Library", "tap Alpha ⋮", "tap Add to playlist", "tap Mix", "tap Playlists", "dump",
            "tap Mix ⋮", "tap Rename", "type  2", "tap OK", "tap Mix 2 ⋮", "tap Change cover", "pick $green", "shot $shot",
            "tap Mix 2", "tap Alpha", "wait 500", "dump", "back", "tap Back", "tap Mix 2 ⋮", "tap Delete playlist", "tap OK", "dump",
        )
        val (blank, added, opened, deleted) = t.split("> dump").drop(1)
        assertTrue(t, blank.contains("text: New playlist") && !blank.contains("text: Mix"))
        // The row shows the name and then the song count, here one after adding Alpha.
        assertTrue(t, added.contains("text: Mix\ntext: 1 songs"))
        // "Close player" shows the player page opened from the renamed playlist.
        assertTrue(t, opened.contains("text: Mix 2\n") && opened.contains("desc: Alpha ⋮") && opened.contains("desc: Close player"))
        assertFalse(t, deleted.contains("Mix"))
        val pixels = BitmapFactory.decodeFile(shot.path).let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } }
        assertTrue(pixels.count { it == Color.GREEN } > 500)
    }

    @Test fun storeCountsRejectsBlankNamesAndRemovesSongs() {
        val c = ApplicationProvider.getApplicationContext<HarnessApp>()
        // A name of only spaces gives no playlist id.
        assertNull(PlaylistStore.create(c, "  "))
        val id = PlaylistStore.create(c, " Road ")!!
        assertFalse(PlaylistStore.rename(c, id, ""))
        // "u1" is added twice but the later check expects it once, so a repeat add does not
        // duplicate it.
        listOf("u1", "u2", "u1", "u3").forEach { PlaylistStore.add(c, id, it) }
        PlaylistStore.remove(c, id, "u2")
        val other = PlaylistStore.create(c, "Other")!!
        // Adding "u2" to another playlist after its removal checks that the two playlists keep
        // separate songs.
        PlaylistStore.add(c, other, "u2")
        assertEquals(listOf("u1", "u3"), PlaylistStore.songs(c, id))
        // The stored name is trimmed from " Road ", and the counts follow the songs kept: 2 and 1.
        assertEquals(listOf("Road" to 2, "Other" to 1), PlaylistStore.list(c).map { it.name to it.count })
    }
}
