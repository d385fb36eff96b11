package com.mivaza.app.data

import android.content.Context
import android.net.Uri

object PlaylistStore {
    fun importCover(context: Context, uri: Uri): String? = TODO()
    fun setCover(context: Context, target: Long?, rel: String): Unit = TODO()
}
