/*
 * Looks up lyrics for a song on the IO dispatcher by chaining Scraper calls into a direct search
 * with a fallback.
 */
package com.mivaza.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 取歌词：先用 [Scraper.searchKeywords] 的首个关键字直搜网易云并取歌词；
 * 没有结果或出错时，再用 [Scraper.findLyrics] 兜底，仍失败则返回 null。
 */
suspend fun fetchLyricsFor(song: Song): String? = withContext(Dispatchers.IO) {
    val lyrics = runCatching {
        // An empty keyword list returns null from the lambda, which sends control to the fallback
        // below.
        val kw = Scraper.searchKeywords(song.title, song.artist).firstOrNull() ?: return@runCatching null
        Scraper.currentKeyword = kw
        val hit = Scraper.searchOnce(kw)
        hit?.let { Scraper.neteaseLyrics(it.id) }
    }.getOrNull()
    // getOrNull swallows exceptions from either attempt, so every failure ends as null.
    lyrics ?: runCatching { Scraper.findLyrics(song) }.getOrNull()
}
