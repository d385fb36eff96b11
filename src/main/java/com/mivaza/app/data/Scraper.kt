/*
 * Fills in missing covers and lyrics from an online search service. scrape walks the songs on the
 * IO dispatcher and decides per song what is missing. It finds one song id with neteaseSearch,
 * then fetches the cover image and lyric text by that id and stores them, reporting through
 * progress. Every request goes through get, which swaps DEFAULT_BASE for the stored neteaseBase
 * and sends the stored cookie; attach must run first for either setting to be read.
 */
package com.mivaza.app.data

import android.content.Context
import android.content.SharedPreferences
import com.mivaza.app.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 网易云刮削：给没有自带封面、也没有存过封面的歌补封面，给没有缓存歌词的歌补歌词。
 * 每个请求（包括 [neteaseProbe] 写死的地址）都发往设置 "neteaseBase" 指定的地址，默认 [DEFAULT_BASE]。
 */
object Scraper {
    data class SearchHit(val id: Long)
    data class ProbeResult(val summary: String, val body: String?) {
        override fun toString() = summary + (body?.let { " · " + it.take(200).replace('\n', ' ') } ?: "")
    }

    /** 刮削进度：已处理 [done] / 共 [total] 首，[message] 是当前一步；[running] 为 false 时已结束。 */
    data class Progress(val done: Int, val total: Int, val message: String, val running: Boolean)

    const val DEFAULT_BASE = "https://music.163.com"

    private val _progress = MutableStateFlow<Progress?>(null)
    val progress: StateFlow<Progress?> = _progress
    /**
     * Set by stop() from another thread and checked before each song, so the song in progress
     * finishes its requests first.
     */
    @Volatile private var stopRequested = false
    @Volatile var currentKeyword: String = ""
    private var prefs: SharedPreferences? = null

    /** 应用启动时调用：地址与 Cookie 都从 "settings" 偏好里读。 */
    fun attach(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    fun stop() {
        stopRequested = true
    }

    suspend fun scrape(context: Context, songs: List<Song>, cover: Boolean, lyrics: Boolean, delayMs: Long, netease: Boolean) {
        // 网易云是唯一的来源：关掉它、两样都不要、或已在刮削时，什么也不做
        if (!netease || (!cover && !lyrics) || _progress.value?.running == true) return
        attach(context)
        stopRequested = false
        var done = 0
        var covers = 0
        var lrcs = 0
        _progress.value = Progress(0, songs.size, context.getString(R.string.scrape_starting), true)
        try {
            withContext(Dispatchers.IO) {
                ArtworkProbe.beginRound()
                for (song in songs) {
                    if (stopRequested) break
                    // A cover is needed only when the cover store has none and the song carries no
                    // artwork of its own; lyrics are needed only when the cache has none.
                    val needCover = cover && !CoverStore.has(context, song.uri) && !ArtworkProbe.hasOwnArtwork(context, song)
                    val needLyrics = lyrics && LyricCache.read(context, song.uri) == null
                    if (needCover || needLyrics) {
                        _progress.value = Progress(done, songs.size, context.getString(R.string.scrape_searching, song.title), true)
                        val id = neteaseSearch(song.title, song.artist)
                        if (id == null) {
                            _progress.value = Progress(done, songs.size, context.getString(R.string.scrape_no_cover, song.title), true)
                        } else {
                            // Any error fetching the image leaves image null, and no cover is
                            // counted.
                            val image = if (needCover) neteaseCoverById(id)?.let { runCatching { get(it).second }.getOrNull() } else null
                            if (image != null) { CoverStore.put(context, song.uri, image, CoverSource.SCRAPED); covers++ }
                            val text = if (needLyrics) neteaseLyrics(id) else null
                            if (text != null && LyricCache.write(context, song.uri, text)) lrcs++
                        }
                        // Only songs that needed a request wait delayMs; skipped songs add to done
                        // with no pause.
                        done++
                        delay(delayMs)
                    } else done++
                }
            }
        } finally {
            // Runs on stop, cancellation or error too, so the last published progress has running
            // false and reports the covers and lyrics saved.
            _progress.value = Progress(done, songs.size, context.getString(R.string.scrape_working, covers, lrcs), false)
        }
    }

    /** 搜索关键字，由具体到宽泛：歌名 + 歌手、去掉括号内容的歌名 + 歌手、歌名、去掉括号内容的歌名。 */
    fun searchKeywords(title: String, artist: String): List<String> {
        val (t, a) = titleAndArtist(title, artist)
        val bare = t.replace(BRACKETS, " ")
        // Example: title "Artist - Song (Live)" with no artist gives "Song (Live) Artist", "Song
        // Artist", "Song (Live)" and "Song"; spaces left by bracket removal are collapsed.
        return listOf("$t $a", "$bare $a", t, bare)
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    /** 用 [keyword] 搜一次，取第一个歌名出现在关键字里的结果。 */
    fun searchOnce(keyword: String): SearchHit? {
        val k = norm(keyword)
        // Accepts a result whose normalized name is a substring of the normalized keyword, so Song
        // matches the keyword "Song Artist".
        return search(keyword).firstOrNull { norm(it.name).let { n -> n.isNotEmpty() && n in k } }?.let { SearchHit(it.id) }
    }

    /** 按关键字依次搜索，取歌名相同（忽略大小写、符号与括号内容）且有一位歌手在本歌的歌手名里（歌手未知时不看）的第一首。 */
    fun neteaseSearch(title: String, artist: String): Long? {
        val (t, a) = titleAndArtist(title, artist)
        for (kw in searchKeywords(title, artist)) {
            currentKeyword = kw
            // norm drops bracket content, so "Song (Live)" equals "Song"; the artist "Artist B"
            // matches a song artist "Artist A & Artist B" because artistb lies inside
            // artistaartistb.
            val hit = search(kw).firstOrNull { hit ->
                norm(hit.name) == norm(t) && (a.isEmpty() || hit.artists.any { norm(it).let { n -> n.isNotEmpty() && n in norm(a) } })
            }
            if (hit != null) return hit.id
        }
        return null
    }

    /**
     * The id goes in wrapped in a JSON array and URL-encoded; a blank or missing picUrl gives
     * null.
     */
    fun neteaseCoverById(id: Long): String? =
        json("$DEFAULT_BASE/api/song/detail?ids=${encode("[$id]")}")?.optJSONArray("songs")?.optJSONObject(0)
            ?.optJSONObject("album")?.optString("picUrl")?.takeIf { it.isNotBlank() }

    fun neteaseLyrics(id: Long): String? =
        json("$DEFAULT_BASE/api/song/lyric?id=$id&lv=-1&kv=-1&tv=-1")?.optJSONObject("lrc")
            ?.optString("lyric")?.takeIf { it.isNotBlank() }

    fun findLyrics(song: Song): String? = neteaseSearch(song.title, song.artist)?.let { neteaseLyrics(it) }

    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Never throws: a failure gives "failed:" plus the exception, and a success gives, for
     * example, "HTTP 200 · 512 B" with the body text when it is not blank.
     */
    fun probeGet(url: String, headers: Map<String, String>): ProbeResult = runCatching {
        val (code, body) = get(url, headers)
        ProbeResult("HTTP $code · ${body?.size ?: 0} B", body?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() })
    }.getOrElse { ProbeResult("failed: $it", null) }

    fun neteaseHeaders(): Map<String, String> = buildMap {
        put("User-Agent", "Mozilla/5.0 (Linux; Android 14) LocalMusic")
        put("Referer", "$DEFAULT_BASE/")
        // The cookie is sent only when attach has run and the trimmed value is not empty.
        prefs?.getString("neteaseCookie", null)?.trim()?.takeIf { it.isNotEmpty() }?.let { put("Cookie", it) }
    }

    private class Hit(val id: Long, val name: String, val artists: List<String>)

    private fun search(keyword: String): List<Hit> {
        val songs = json("$DEFAULT_BASE/api/search/get?s=${encode(keyword)}&type=1&limit=10")
            ?.optJSONObject("result")?.optJSONArray("songs") ?: return emptyList()
        return (0 until songs.length()).map { i ->
            val o = songs.getJSONObject(i)
            val ar = o.optJSONArray("artists")
            Hit(o.optLong("id"), o.optString("name"), (0 until (ar?.length() ?: 0)).map { ar!!.getJSONObject(it).optString("name") })
        }
    }

    /** 歌手未知而标题是「歌手 - 歌名」（按文件名取的标题常见）时，从标题里拆出歌手。 */
    private fun titleAndArtist(title: String, artist: String): Pair<String, String> {
        // An artist that is blank, starts with 未知 or equals <unknown> in any case counts as
        // unknown, and then a title split at the first " - " supplies it.
        val known = artist.isNotBlank() && !artist.startsWith("未知") && !artist.equals("<unknown>", true)
        val parts = title.split(" - ", limit = 2)
        return when {
            known -> title.trim() to artist.trim()
            parts.size == 2 -> parts[1].trim() to parts[0].trim()
            else -> title.trim() to ""
        }
    }

    /**
     * Matches one bracketed span with ASCII or full-width round, square or lenticular brackets,
     * without nesting; the opening and closing marks need not be of the same kind.
     */
    private val BRACKETS = Regex("[(（\\[【][^)）\\]】]*[)）\\]】]")

    /**
     * Lowercases, drops bracket spans, then keeps only letters and digits, so "Song (Live)!"
     * becomes song.
     */
    private fun norm(value: String) = value.lowercase().replace(BRACKETS, "").replace(Regex("[^\\p{L}\\p{N}]"), "")

    private fun json(url: String): JSONObject? =
        runCatching { get(url).second?.let { JSONObject(it.toString(Charsets.UTF_8)) } }.getOrNull()

    /** GET [url]，网易云的默认地址换成设置里的地址；返回状态码与（2xx 时的）响应体。 */
    private fun get(url: String, headers: Map<String, String> = neteaseHeaders()): Pair<Int, ByteArray?> {
        val base = prefs?.getString("neteaseBase", null)?.trimEnd('/') ?: DEFAULT_BASE
        // Only URLs starting with DEFAULT_BASE are rewritten, so image URLs on other hosts go out
        // unchanged; trailing slashes are trimmed from the stored base so paths are not doubled.
        val conn = URL(if (url.startsWith(DEFAULT_BASE)) base + url.removePrefix(DEFAULT_BASE) else url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            val code = conn.responseCode
            // Connect and read may each take up to 8 seconds; a non-2xx status returns its code
            // with a null body instead of throwing.
            return code to (if (code in 200..299) conn.inputStream.use { it.readBytes() } else null)
        } finally {
            conn.disconnect()
        }
    }
}
