/*
 * Matches user-picked LRC files to songs by exact normalized file name and stores each usable
 * match in the lyric cache. importDetailed first indexes every key that exactKeys derives from a
 * song. For each uri it then normalizes the display name, looks it up, decodes and parses the
 * file, and writes it. Each uri is counted as imported, unmatched or failed.
 */
package com.mivaza.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 批量导入本地 .lrc 歌词：把多个 LRC 文件与曲库里的歌曲按「文件名 ⇄ 歌名/艺术家+歌名」
 * 做精确匹配（忽略大小写、扩展名与常见分隔符），匹配上即写入歌词缓存（[LyricCache]）。
 *
 * 只做**精确**匹配：不模糊、不自动联网，不会把歌词配错歌。
 */
object LrcImporter {

    /** 导入结果统计。 */
    data class Result(val imported: Int, val unmatched: Int, val failed: Int) {
        /**
         * A uri that gets through the loop lands in exactly one of the three counters, so this
         * equals the number of uris processed.
         */
        val total: Int get() = imported + unmatched + failed
    }

    /** 把选中的 [uris] 按文件名匹配到 [songs]，匹配成功的就地写入歌词缓存。 */
    suspend fun importFiles(context: Context, songs: List<Song>, uris: List<Uri>): Int =
        importDetailed(context, songs, uris).imported

    suspend fun importDetailed(context: Context, songs: List<Song>, uris: List<Uri>): Result = withContext(Dispatchers.IO) {
        var imported = 0
        var unmatched = 0
        var failed = 0
        // 预先为每首歌建好「规范化键 → 歌曲」索引，多键精确命中
        val byKey = HashMap<String, Song>()
        // With putIfAbsent, when two songs share a key, the one earlier in the list keeps it.
        songs.forEach { s -> exactKeys(s).forEach { key -> byKey.putIfAbsent(key, s) } }

        for (uri in uris) {
            coroutineContext.ensureActive() // 用户取消时尽早退出，避免继续解码/写盘
            val norm = normalize(displayName(context, uri))
            val song = if (norm.isBlank()) null else byKey[norm]
            if (song == null) { unmatched++; continue }
            val text = runCatching {
                // If openInputStream returns null or throws, text is null and the file counts as
                // failed.
                context.contentResolver.openInputStream(uri)?.use { LrcText.decode(it.readBytes()) }
            }.getOrNull()
            if (text.isNullOrBlank()) { failed++; continue }
            // 能解析的才算有效 LRC；否则不写入缓存
            if (LyricsRepository.parse(text, "批量导入") == null) { failed++; continue }
            // write returns false for texts outside its size range or on I/O errors.
            if (LyricCache.write(context, song.uri, text)) imported++ else failed++
        }
        Result(imported, unmatched, failed)
    }

    /** 一首歌可被哪些文件名精确命中（规范化后）。 */
    private fun exactKeys(song: Song): Set<String> {
        val keys = mutableSetOf<String>()
        keys += normalize(song.title)
        // Blank artists and ones starting with "未知" add no combined keys.
        val artist = song.artist.takeIf { it.isNotBlank() && !it.startsWith("未知") }
        if (artist != null) {
            keys += normalize("$artist - ${song.title}")
            keys += normalize("${song.title} - $artist")
        }
        // Removing "" keeps a title made only of separators or symbols from matching a nameless
        // file.
        keys.remove("")
        return keys
    }

    /** 规范化：小写、去扩展名、去常见分隔符（空格/下划线/横杠/点号）、只保留字母数字。 */
    private fun normalize(value: String): String = value
        .lowercase()
        .replace(Regex("\\.(flac|mp3|m4a|wav|ogg|opus|aac|lrc)$"), "")
        .replace(Regex("[\\s_\\-—–·•]+"), "")
        .replace(Regex("[^\\p{L}\\p{N}]"), "")

    /** 取文件名（不含扩展名），用于匹配。 */
    private fun displayName(context: Context, uri: Uri): String {
        // If the query throws or the cursor is empty, the uri's last path segment is used instead.
        val raw = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else uri.lastPathSegment.orEmpty() }
                ?: uri.lastPathSegment.orEmpty()
        }.getOrDefault(uri.lastPathSegment.orEmpty())
        // Cuts only the last extension, and normalize strips one more known extension, so
        // "Song.mp3.lrc" becomes "Song.mp3" and then "song".
        return raw.substringBeforeLast('.')
    }
}
