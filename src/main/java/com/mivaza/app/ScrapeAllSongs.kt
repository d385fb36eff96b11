/*
 * Runs one scrape of the current song list using the user's cover, lyrics and source toggles.
 */
package com.mivaza.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mivaza.app.data.Scraper
import com.mivaza.app.data.Song

suspend fun scrapeAllSongs(
    context: Context,
    songs: State<List<Song>>,
    scrapeCover: MutableState<Boolean>,
    scrapeLyrics: MutableState<Boolean>,
    neteaseSource: MutableState<Boolean>,
) {
    // Each state's value is read once when the call starts, so later changes to a toggle don't
    // affect this scrape.
    Scraper.scrape(context, songs.value, scrapeCover.value, scrapeLyrics.value, 400, neteaseSource.value)
}
