package com.mivaza.app.data

object LyricsRepository {
    data class Line(val timeMs: Long, val text: String)

    fun parse(text: String, source: String): List<Line>? = TODO()
}
