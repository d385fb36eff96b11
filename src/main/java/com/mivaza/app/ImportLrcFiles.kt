package com.mivaza.app

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.State

import com.mivaza.app.data.LrcImporter
import com.mivaza.app.data.Song

/** Import one or more .lrc files for the current song list and report the counts in a toast. */
suspend fun importLrcFiles(context: Context, uris: List<Uri>, songs: State<List<Song>>) {
    val r = LrcImporter.importDetailed(context, songs.value, uris)
    // The imported count always appears. Unmatched and failed counts are appended only when
    // non-zero.
    val msg = buildString {
        append(context.getString(R.string.toast_lrc_imported, r.imported))
        if (r.unmatched > 0) append(context.getString(R.string.toast_lrc_unmatched, r.unmatched))
        if (r.failed > 0) append(context.getString(R.string.toast_lrc_failed, r.failed))
    }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
