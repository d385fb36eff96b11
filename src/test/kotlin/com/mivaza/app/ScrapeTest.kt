package com.mivaza.app

import androidx.test.core.app.ApplicationProvider
import com.mivaza.app.data.Scraper
import com.mivaza.app.data.Song
import com.mivaza.app.data.fetchLyricsFor
import com.mivaza.stubs.NeteaseStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScrapeTest : HarnessTest() {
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
            assertNull(runBlocking { fetchLyricsFor(rain) })
            assertEquals("[00:01.00]Rainbow line", runBlocking { fetchLyricsFor(rain.copy(title = "Rainbow", artist = "Sky")) })
            assertTrue(server.cookies.isNotEmpty() && server.cookies.all { it == "MUSIC_U=abc" })
        }
    }
}
