package com.mivaza.app.data

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Decides whether a track carries its own embedded cover art, caching the
 * verdict per song URI.
 */
object ArtworkProbe {
    /**
     * Concurrent sets let probes on several threads record verdicts without locking; withArt is
     * checked first.
     */
    private val withArt = ConcurrentHashMap.newKeySet<String>()
    private val withoutArt = ConcurrentHashMap.newKeySet<String>()

    /**
     * Forgets all "no art" verdicts so those tracks are probed again;
     * "has art" verdicts are kept.
     */
    fun beginRound() {
        withoutArt.clear()
    }

    /** Synchronous (blocking) — call only off the main thread. */
    fun hasOwnArtwork(context: Context, song: Song): Boolean {
        val key = song.uri
        if (withArt.contains(key)) return true
        if (withoutArt.contains(key)) return false
        // Any exception while probing counts as "no art" and is cached, so that track is retried
        // only after beginRound.
        val found = runCatching { embeddedArtExists(context, song) }.getOrDefault(false)
        (if (found) withArt else withoutArt).add(key)
        return found
    }

    private fun embeddedArtExists(context: Context, song: Song): Boolean {
        val uri = Uri.parse(song.uri)
        // Resolve a local file path: file:// URIs directly, MediaStore URIs via
        // their _data column.
        val path = runCatching {
            when {
                uri.scheme == ContentResolver.SCHEME_FILE -> uri.path
                uri.authority == MediaStore.AUTHORITY -> context.contentResolver
                    .query(uri, arrayOf(MediaStore.Audio.Media.DATA), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
                else -> null
            }
        }.getOrNull()

        // Prefer reading the file directly; otherwise fall back to the URI.
        if (path != null && File(path).canRead()) {
            // use releases the retriever even when setDataSource throws.
            return runCatching {
                MediaMetadataRetriever().use { retriever ->
                    retriever.setDataSource(path)
                    retriever.embeddedPicture != null
                }
            }.getOrDefault(false)
        }

        // Reached when no readable path was resolved, including query failures or other URI
        // schemes.
        return runCatching {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(context, uri)
                retriever.embeddedPicture != null
            }
        }.getOrDefault(false)
    }
}
