package com.mivaza.app

import android.content.Context
import android.net.Uri

import com.mivaza.app.data.CoverStore
import com.mivaza.app.data.Song

/** Manually set the cover for [target] from an image URI. */
fun setSongCover(context: Context, target: Song, uri: Uri) {
    // The cover is stored against the song's URI, not the Song object.
    CoverStore.set(context, target.uri, uri)
}
