package com.mivaza.app.data

import android.content.Context

object Scraper {
    data class SearchHit(val id: Long)
    data class ProbeResult(val summary: String, val body: String?)

    @Volatile var currentKeyword: String = ""

    suspend fun scrape(context: Context, songs: List<Song>, cover: Boolean, lyrics: Boolean, delayMs: Long, netease: Boolean): Unit = TODO()
    fun searchKeywords(title: String, artist: String): List<String> = TODO()
    fun searchOnce(keyword: String): SearchHit? = TODO()
    fun neteaseLyrics(id: Long): String? = TODO()
    fun findLyrics(song: Song): String? = TODO()
    fun encode(value: String): String = TODO()
    fun probeGet(url: String, headers: Map<String, String>): ProbeResult = TODO()
    fun neteaseHeaders(): Map<String, String> = TODO()
    fun neteaseSearch(title: String, artist: String): Long? = TODO()
    fun neteaseCoverById(id: Long): String? = TODO()
}
