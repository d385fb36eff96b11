/*
 * Restores original covers for the current songs on the IO dispatcher and reports the count in a
 * short toast.
 */
package com.mivaza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.mivaza.app.data.CoverStore
import com.mivaza.app.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreWheelCovers(
    context: Context,
    songs: State<List<Song>>
) {
    val n = withContext(Dispatchers.IO) {
        CoverStore.restoreOriginals(context, songs.value)
    }
    // Differs from restoreCovers only in using toast_nothing_restore when the count is not
    // positive.
    Toast.makeText(
        context,
        if (n > 0) context.getString(R.string.toast_restored_covers, n) else context.getString(
            R.string.toast_nothing_restore
        ),
        Toast.LENGTH_SHORT
    ).show()
}
