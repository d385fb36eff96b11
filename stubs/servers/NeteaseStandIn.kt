/*
 * Stand-in for the NetEase Cloud Music web API (music.163.com), for runs and tests only. The run
 * harness's `netease <catalog file>` starts it on a 127.0.0.1 port and points the app's
 * "neteaseBase" setting at it. It answers what the app's Scraper and neteaseProbe ask: the API and
 * web searches (results computed from the query), song detail, lyric, and each song's cover as a
 * small PNG of the song's colour.
 *
 * Catalog file: one block per song, blocks separated by blank lines; `key: value` lines for id,
 * title, artist, album and color (#RRGGBB); lines starting with `[` are the song's LRC lyrics.
 */
package com.mivaza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class NeteaseStandIn(catalog: File) : AutoCloseable {
    class Entry(val id: Long, val title: String, val artist: String, val album: String, val color: Int, val lyrics: String)

    val songs: List<Entry> = catalog.readText().split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }.map { block ->
        val lines = block.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val kv = lines.filter { !it.startsWith("[") }.associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        Entry(
            kv.getValue("id").toLong(), kv.getValue("title"), kv["artist"].orEmpty(), kv["album"].orEmpty(),
            kv["color"]?.removePrefix("#")?.toInt(16) ?: 0x808080, lines.filter { it.startsWith("[") }.joinToString("\n"),
        )
    }

    /** The Cookie header of each request it got. */
    val cookies: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> runCatching { handle(ex) }.onFailure { e -> runCatching { reply(ex, 500, "text/plain", e.toString().toByteArray()) } }; ex.close() }
        start()
    }

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        ex.requestHeaders.getFirst("Cookie")?.let { cookies += it }
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = ex.requestURI.path
        when {
            path == "/api/search/get" -> {
                val hits = search(q["s"].orEmpty())
                val result = JSONObject().put("songCount", hits.size)
                if (hits.isNotEmpty()) result.put("songs", JSONArray(hits.take(q["limit"]?.toIntOrNull() ?: 30).map(::json)))
                replyJson(ex, JSONObject().put("result", result).put("code", 200))
            }
            path == "/search/m/" -> reply(ex, 200, "text/html; charset=utf-8",
                search(q["s"].orEmpty()).joinToString("", "<html><body><ul>", "</ul></body></html>") {
                    "<li><a href=\"/song?id=${it.id}\">${it.title} - ${it.artist}</a></li>"
                }.toByteArray())
            path == "/api/song/detail" -> {
                val ids = Regex("\\d+").findAll(q["ids"] ?: q["id"].orEmpty()).map { it.value.toLong() }.toSet()
                replyJson(ex, JSONObject().put("songs", JSONArray(songs.filter { it.id in ids }.map(::json))).put("code", 200))
            }
            path == "/api/song/lyric" -> {
                val song = songs.firstOrNull { it.id == q["id"]?.toLongOrNull() }
                replyJson(ex, if (song == null || song.lyrics.isEmpty()) JSONObject().put("nolyric", true).put("code", 200)
                    else JSONObject().put("lrc", JSONObject().put("version", 1).put("lyric", song.lyrics)).put("code", 200))
            }
            path.startsWith("/cover/") -> {
                val song = songs.firstOrNull { it.id == path.removePrefix("/cover/").substringBefore('.').toLongOrNull() }
                if (song == null) reply(ex, 404, "text/plain", ByteArray(0)) else reply(ex, 200, "image/png", png(song.color))
            }
            else -> reply(ex, 404, "text/plain", ByteArray(0))
        }
    }

    /** Songs whose title, artist and album together hold every word of the query (case ignored). */
    private fun search(query: String): List<Entry> {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return songs.filter { s -> "${s.title} ${s.artist} ${s.album}".lowercase().let { text -> words.all { it in text } } }
    }

    private fun json(s: Entry) = JSONObject().put("id", s.id).put("name", s.title)
        .put("artists", JSONArray().put(JSONObject().put("name", s.artist)))
        .put("album", JSONObject().put("name", s.album).put("picUrl", "$base/cover/${s.id}.png"))

    private fun png(rgb: Int): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun replyJson(ex: HttpExchange, o: JSONObject) = reply(ex, 200, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}
