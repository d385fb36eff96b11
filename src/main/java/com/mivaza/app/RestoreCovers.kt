/*
 * Restores original covers for the current song list on the IO dispatcher, then reports the result
 * in a short toast.
 */
package com.mivaza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.mivaza.app.data.CoverStore
import com.mivaza.app.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreCovers(
    context: Context,
    songs: State<List<Song>>
) {
    val n = withContext(Dispatchers.IO) {
        CoverStore.restoreOriginals(context, songs.value)
    }
    // Any count above zero shows the restored count; zero or a negative count shows the
    // nothing-to-restore message.
    Toast.makeText(
        context,
        if (n > 0) context.getString(R.string.toast_restored_covers, n) else context.getString(
            R.string.toast_nothing_restore2
        ),
        Toast.LENGTH_SHORT
    ).show()
}
