/*
 * Converts a song's cover art into a Compose ImageBitmap, returning null when there is no song or
 * neither store yields an image.
 */
package com.mivaza.app.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.mivaza.app.data.CoverStore
import com.mivaza.app.data.Song

/** 先用 CoverStore 解码封面；取不到再从 ArtworkStore 加载。 */
suspend fun loadCoverBitmap(song: Song?, context: Context): ImageBitmap? {
    if (song == null) return null
    // Both lookups are handed the application context rather than the caller's.
    return (CoverStore.decode(context.applicationContext, song.uri, 900)
        ?: ArtworkStore.load(context.applicationContext, song, 900))?.asImageBitmap()
}
