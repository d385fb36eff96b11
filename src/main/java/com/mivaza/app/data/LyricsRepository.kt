/*
 * Parses LRC text into time-sorted lines and loads a song's lyrics. Cached text comes first; only
 * if it is absent or has no timed line, and scrapeLyrics is on, is fetchLyricsFor tried, and its
 * text is cached only when it parses.
 */
package com.mivaza.app.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 歌词：解析 LRC，按歌取缓存，没有缓存且开了歌词刮削时联网取一次并写入缓存。 */
object LyricsRepository {
    data class Line(val timeMs: Long, val text: String)

    private val timeTag = Regex("""(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?""")
    private val offsetTag = Regex("""\[offset:\s*([+-]?\d+)\s*]""", RegexOption.IGNORE_CASE)

    /**
     * LRC 文本 → 按时间排好的歌词行；一行可带多个时间标签（每个标签各成一行），
     * 行首第一个不是时间的标签及其后都算正文；[offset:] 为正时歌词提前。
     * 一行带时间的都没有则返回 null（[source] 只用于日志）。
     */
    fun parse(text: String, source: String): List<Line>? {
        /**
         * Only the first offset tag counts; an offset of 500 moves 12500 ms to 12000, never below
         * 0.
         */
        val offset = offsetTag.find(text)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val lines = mutableListOf<Line>()
        for (raw in text.lines()) {
            var rest = raw.trim()
            val times = mutableListOf<Long>()
            while (rest.startsWith("[")) {
                val end = rest.indexOf(']')
                if (end < 0) break
                // A non-time tag such as [ar:…] ends tag reading and stays in the text; with no
                // time before it the line adds nothing.
                val t = tagTime(rest.substring(1, end)) ?: break
                times += t
                rest = rest.substring(end + 1)
            }
            // Example: [00:12.5][01:02]Hi gives two lines, at 12500 and 62000, both with text Hi.
            times.forEach { lines += Line((it - offset).coerceAtLeast(0), rest.trim()) }
        }
        if (lines.isEmpty()) {
            Log.d("LyricsRepository", "$source: no timed lines")
            return null
        }
        return lines.sortedBy { it.timeMs }
    }

    /** "mm:ss"、"mm:ss.xx"、"mm:ss.xxx" → 毫秒；秒不到 60，否则不算时间标签。 */
    private fun tagTime(tag: String): Long? {
        val m = timeTag.matchEntire(tag.trim()) ?: return null
        val (min, sec, frac) = m.destructured
        if (sec.toInt() >= 60) return null
        // Fractions are padded to milliseconds: 5 becomes 500 and 34 becomes 340.
        val ms = if (frac.isEmpty()) 0 else frac.padEnd(3, '0').toInt()
        return min.toLong() * 60_000 + sec.toLong() * 1000 + ms
    }

    /** 一首歌的歌词：先读缓存；没有且开了歌词刮削（设置 "scrapeLyrics"）则用 [fetchLyricsFor] 取，取到的写入缓存。 */
    suspend fun load(context: Context, song: Song): List<Line>? = withContext(Dispatchers.IO) {
        // Cached text that does not parse falls through to the fetch path.
        LyricCache.read(context, song.uri)?.let { cached -> parse(cached, "缓存")?.let { return@withContext it } }
        val scrape = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("scrapeLyrics", false)
        if (!scrape) return@withContext null
        val fetched = runCatching { fetchLyricsFor(song) }.getOrNull() ?: return@withContext null
        val lines = parse(fetched, "网易云") ?: return@withContext null
        LyricCache.write(context, song.uri, fetched)
        lines
    }
}
