package com.mivaza.app.ui

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import com.mivaza.app.data.Song
import com.mivaza.app.data.decodeSampled
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.jaudiotagger.audio.AudioFileIO

/** 歌曲自带封面（内嵌图片或 artwork uri），按请求尺寸解码并缓存在内存里。 */
object ArtworkStore {
    private val cache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val missing = ConcurrentHashMap.newKeySet<String>()

    /** The song's own art decoded to about [px] on its shorter side; null when it has none. Blocking. */
    fun load(context: Context, song: Song, px: Int): Bitmap? {
        val key = "${song.uri}@$px"
        cache.get(key)?.let { return it }
        if (key in missing) return null
        val bytes = runCatching { embedded(context, song) }.getOrNull()
            ?: song.artwork?.let { art -> runCatching { context.contentResolver.openInputStream(Uri.parse(art))?.use { it.readBytes() } }.getOrNull() }
        val bitmap = bytes?.let { decodeSampled(it, px) }
        if (bitmap == null) missing += key else cache.put(key, bitmap)
        return bitmap
    }

    private fun embedded(context: Context, song: Song): ByteArray? {
        val uri = Uri.parse(song.uri)
        val file = uri.path?.let(::File)?.takeIf { uri.scheme == ContentResolver.SCHEME_FILE && it.canRead() }
        return runCatching { MediaMetadataRetriever().use { it.setDataSource(context, uri); it.embeddedPicture } }.getOrNull()
            ?: file?.let { AudioFileIO.read(it).tag?.firstArtwork?.binaryData }
    }

}

/** Warms [ArtworkStore] for [song] before the reveal shows its cover. */
fun prepareCover(song: Song?, context: Context) {
    song?.let { ArtworkStore.load(context.applicationContext, it, 420) }
}
