package com.mivaza.app.ui

import android.content.Context
import android.graphics.Bitmap
import com.mivaza.app.data.Song

object ArtworkStore {
    fun load(context: Context, song: Song, px: Int): Bitmap? = TODO()
}

/** Warms [ArtworkStore] for [song] before the reveal shows its cover. */
fun prepareCover(song: Song?, context: Context) {
    song?.let { ArtworkStore.load(context.applicationContext, it, 420) }
}
