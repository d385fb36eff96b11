/*
 * Keeps one lyric file per song under filesDir/lyrics, named by the SHA-1 hex of the song uri.
 * read and write accept only 8 to 400000 bytes and turn exceptions into null or false.
 */
package com.mivaza.app.data

import android.content.Context
import java.io.File
import java.security.MessageDigest

object LyricCache {
    fun file(context: Context, songUri: String): File {
        val dir = File(context.filesDir, "lyrics")
        dir.mkdirs()
        return File(dir, "${sha1(songUri)}.lrc")
    }

    fun read(context: Context, songUri: String): String? = try {
        val f = file(context, songUri).takeIf { it.isFile && it.length() in MIN_BYTES..MAX_BYTES }
        f?.let { LrcText.decode(it.readBytes()) }
    } catch (e: Exception) {
        null
    }

    fun write(context: Context, songUri: String, text: String): Boolean = try {
        val bytes = text.toByteArray()
        // The size is measured in UTF-8 bytes. An out-of-range text is not written, so any old
        // file stays.
        val okSize = bytes.size.toLong() in MIN_BYTES..MAX_BYTES
        if (okSize) file(context, songUri).writeBytes(bytes)
        okSize
    } catch (e: Exception) {
        false
    }

    /** 清空整个歌词缓存目录，返回删掉的文件数。 */
    fun clear(context: Context): Int {
        val dir = File(context.filesDir, "lyrics")
        return dir.listFiles()?.count { it.delete() } ?: 0
    }

    private fun sha1(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private const val MIN_BYTES = 8L
    private const val MAX_BYTES = 400_000L
}
