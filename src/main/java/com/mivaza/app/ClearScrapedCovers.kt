/*
 * Deletes scraped covers on the IO dispatcher, shows the returned count in a long toast, then
 * rescrapes the current song list.
 */
package com.mivaza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mivaza.app.data.CoverStore
import com.mivaza.app.data.Scraper
import com.mivaza.app.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearScrapedCovers(
    context: Context,
    songs: State<List<Song>>,
    neteaseSource: MutableState<Boolean>
) {
    val n = withContext(Dispatchers.IO) {
        CoverStore.clearScraped(context)
    }
    Toast.makeText(
        context, context.getString(R.string.toast_cleared_scraped2, n), Toast.LENGTH_LONG
    ).show()
    // 清掉之后立刻重新补刮一遍
    Scraper.scrape(
        context,
        songs.value,
        true,
        false,
        400,
        neteaseSource.value
    )
}
