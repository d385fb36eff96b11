/*
 * Loads song artwork from ArtworkStore at size 420, catching thrown exceptions into a failed
 * Result.
 */
package com.mivaza.app.ui

import android.content.Context
import android.graphics.Bitmap
import com.mivaza.app.data.Song

suspend fun loadPlayerArtwork(song: Song?, context: Context): Result<Bitmap?> = runCatching {
    // A null song gives a successful null.
    song?.let { ArtworkStore.load(context.applicationContext, it, 420) }
}
