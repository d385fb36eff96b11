/*
 * Clears the scraped covers on the IO dispatcher, shows how many were removed, then scrapes covers
 * again for the current song list.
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

/** Clear all auto-scraped covers on IO, then re-scrape covers. */
suspend fun clearCoversAndScrape(
    context: Context,
    songs: State<List<Song>>,
    neteaseSource: MutableState<Boolean>,
) {
    val n = withContext(Dispatchers.IO) { CoverStore.clearScraped(context) }
    Toast.makeText(context, context.getString(R.string.toast_cleared_scraped, n), Toast.LENGTH_SHORT).show()
    // The true and false slots match the cover and lyrics flags in scrapeAllSongs, so this call
    // scrapes covers only.
    Scraper.scrape(context, songs.value, true, false, 400, neteaseSource.value)
}
