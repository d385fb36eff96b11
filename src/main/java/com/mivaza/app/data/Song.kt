/*
 * Holds one audio track's tags and technical details, derives display labels from them, and builds
 * a Media3 MediaItem for playback. formatTime turns a millisecond position into a clock string.
 */
package com.mivaza.app.data

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class Song(
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val size: Long,
    val modified: Long,
    val format: String,
    val sampleRate: Int = 0,
    val bitDepth: Int = 0,
    val channels: Int = 0,
    val origin: String = "media",
    val artwork: String? = null,
    val replayGainDb: Float? = null,
) {
    /**
     * Case-insensitive match against four format names, so "FLAC" and "flac" both count.
     */
    val lossless: Boolean
        get() = format.lowercase() in setOf("flac", "wav", "alac", "aiff")

    /**
     * Blank format and zero depth or rate are dropped, so "flac", 24, 44100 gives "FLAC · 24bit ·
     * 44.1kHz".
     */
    val spec: String
        get() = listOf(
            format.uppercase().ifBlank { null },
            if (bitDepth > 0) "${bitDepth}bit" else null,
            if (sampleRate > 0) "${sampleRate / 1000.0}kHz" else null,
        ).filterNotNull().joinToString(" · ")

    /**
     * The uri is both the media id and the playback URI, and the audio details ride in the
     * metadata extras under string keys.
     */
    fun mediaItem(): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(album)
            .apply {
                if (artwork != null) setArtworkUri(Uri.parse(artwork))
            }
            .setExtras(Bundle().apply {
                putInt("sampleRate", sampleRate)
                putInt("bitDepth", bitDepth)
                putInt("channels", channels)
                // The key is absent when there is no gain, so readers must check for it rather
                // than expect zero.
                if (replayGainDb != null) putFloat("replayGainDb", replayGainDb)
            })
            .build()
        return MediaItem.Builder()
            .setMediaId(uri)
            .setUri(Uri.parse(uri))
            .setMediaMetadata(metadata)
            .build()
    }
}

/**
 * Negatives clamp to zero and minutes never roll into hours, e.g. 125000 gives "2:05".
 */
fun formatTime(ms: Long): String {
    val seconds = (ms.coerceAtLeast(0) / 1000)
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}
