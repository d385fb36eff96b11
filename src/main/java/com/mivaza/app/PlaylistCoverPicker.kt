/*
 * Imports the picked image as a cover and sets it on the target playlist, skipping this if the
 * import fails.
 */
package com.mivaza.app

import android.content.Context
import android.net.Uri
import com.mivaza.app.data.PlaylistStore

/** 导入歌单封面并设为目标歌单的封面 */
internal fun importPlaylistCover(context: Context, uri: Uri, target: Long?) {
    val rel = PlaylistStore.importCover(context, uri) ?: return
    PlaylistStore.setCover(context, target, rel)
}
