package com.mivaza.app

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.mivaza.app.data.Scraper
import com.mivaza.app.data.Song
import com.mivaza.app.data.fetchLyricsFor
import com.mivaza.stubs.NeteaseStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall screen, so every card of the Library shows in a dump. */
@Config(qualifiers = "h1000dp")
class ScrapeTest : HarnessTest() {
    /**
     * Two blocks separated by a blank line: 186016 has two lyric lines and 2001 has one, and each
     * colour sets that song's cover PNG.
     */
    private fun catalog() = File.createTempFile("catalog", ".txt").apply {
        writeText(
            """
            id: 186016
            title: 我爱你
            artist: 卢广仲
            album: 我爱你
            color: #3366cc
            [00:00.00]我爱你
            [00:05.00]你爱我

            id: 2001
            title: Rainbow
            artist: Sky
            album: Colours
            color: #cc3333
            [00:01.00]Rainbow line
            """.trimIndent()
        )
    }

    /** Titles of the cards in a dump that show a cover (the artwork's description comes just before the card's "⋮"). */
    private fun covered(dump: String) = dump.lines().zipWithNext().filter { (a, b) -> a.endsWith(" 封面") && b.endsWith(" ⋮") }
        .map { it.second.removePrefix("desc: ").removeSuffix(" ⋮") }.toSet()

    @Test fun scrapeFillsWhatIsMissingThenClearAndRestore() {
        val dir = Files.createTempDirectory("scrape").toFile()
        // Each wav gets its title and artist passed in.
        val songs = listOf("我爱你" to "卢广仲", "Rainbow" to "Sky", "Rain" to "Nobody").map { (t, a) -> AudioFiles.wav(File(dir, "$t.wav"), 44100, 16, 2, 441, t, a) }
        val png = File(dir, "mine.png").apply {
            // An 8×8 green PNG, later picked as Rain's own cover.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val t = run(
            "netease ${catalog()}", *songs.map { "music $it" }.toTypedArray(), "start", "wait 500", "dump",
            "tap Settings", "tap NetEase cookie", "type MUSIC_U=abc", "wait 800", "tap Scrape lyrics", "tap Scrape now", "wait 5000", "dump",
            "tap Scrape now", "wait 3000", "dump", "tap Library", "dump",
            "tap Rain ⋮", "tap Pick cover", "pick $png", "dump",
            "tap Settings", "tap Clear scraped covers and scrape again", "wait 5000", "toast", "dump",
            "tap Restore original covers", "toast", "tap Restore original covers", "toast", "tap Library", "dump",
        )
        // Dropping the text before the first dump makes d[i] the output of dump i+1, so the seven
        // dumps give d[0]..d[6].
        val d = t.split("> dump").drop(1)
        assertEquals(emptySet<String>(), covered(d[0]))
        // Three songs are tried, but only the two catalog songs get a cover and lyrics.
        assertTrue(d[1], d[1].contains("text: Scraped 3/3\ntext: Added 2 covers and 2 lyrics"))
        // The second scrape finds nothing still missing.
        assertTrue(d[2], d[2].contains("text: Added 0 covers and 0 lyrics"))
        assertEquals(setOf("我爱你", "Rainbow"), covered(d[3]))
        // The picked cover adds Rain.
        assertEquals(setOf("我爱你", "Rainbow", "Rain"), covered(d[4]))
        // Only the two scraped covers are cleared; Rain's picked one stays.
        assertTrue(t.contains("toast: Cleared 2 scraped covers, scraping again\n"))
        // The lyrics survived the clear, so the rescrape adds covers only.
        assertTrue(d[5], d[5].contains("text: Added 2 covers and 0 lyrics"))
        // The first restore counts the two scraped covers and the picked one, so the second finds
        // nothing left.
        assertTrue(t.contains("toast: Restored the original covers of 3 songs\n> tap Restore original covers\n> toast\ntoast: No picked or scraped covers to restore"))
        assertEquals(emptySet<String>(), covered(d[6]))
        assertTrue(netease!!.cookies.contains("MUSIC_U=abc"))
    }

    @Test fun probeExtraAsksTheStandIn() {
        val t = run("netease ${catalog()}", "start neteaseprobe=我爱你", "wait 1500", "log LMNetease")
        assertTrue(t, t.contains("我爱你 - 卢广仲</a>"))
        assertTrue(t, t.contains("match=186016"))
        assertTrue(t, Regex("albumCover\\(186016\\)=http://127.0.0.1:\\d+/cover/186016.png").containsMatchIn(t))
        assertTrue(t, t.contains("lyricApi HTTP 200") && t.contains("你爱我"))
    }

    @Test fun matchingRules() {
        val app = ApplicationProvider.getApplicationContext<HarnessApp>()
        NeteaseStandIn(catalog()).use { server ->
            app.getSharedPreferences("settings", 0).edit().putString("neteaseBase", server.base).putString("neteaseCookie", "MUSIC_U=abc").commit()
            Scraper.attach(app)
            // "Artist - Title" titles of songs with no known artist are split.
            assertEquals(186016L, Scraper.neteaseSearch("卢广仲 - 我爱你", "未知艺术家"))
            // Bracketed parts are dropped from the keywords and the comparison.
            assertEquals(listOf("我爱你 (Live) 卢广仲", "我爱你 卢广仲", "我爱你 (Live)", "我爱你"), Scraper.searchKeywords("我爱你 (Live)", "卢广仲"))
            assertEquals(186016L, Scraper.neteaseSearch("我爱你 (Live)", "卢广仲"))
            // The search finds Rainbow for "Rain" and 卢广仲's song for 周杰伦's: neither is taken.
            assertNull(Scraper.neteaseSearch("Rain", ""))
            assertNull(Scraper.neteaseSearch("我爱你", "周杰伦"))
            assertNull(Scraper.searchOnce("Rain"))
            assertEquals(2001L, Scraper.searchOnce("Rainbow Sky")?.id)
            val rain = Song("file:///x/Rain.wav", "Rain", "", "", 0, 0, 0, "wav")
            // No match gives null rather than empty lyrics.
            assertNull(runBlocking { fetchLyricsFor(rain) })
            assertEquals("[00:01.00]Rainbow line", runBlocking { fetchLyricsFor(rain.copy(title = "Rainbow", artist = "Sky")) })
            assertTrue(server.cookies.isNotEmpty() && server.cookies.all { it == "MUSIC_U=abc" })
        }
    }
}
