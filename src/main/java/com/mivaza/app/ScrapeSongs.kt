/*
 * Reads the current songs and toggle states and passes them to Scraper.scrape, returning its
 * result.
 */
package com.mivaza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mivaza.app.data.Scraper
import com.mivaza.app.data.Song

/**
 * Each flag is read once at call time, so a flag flipped later does not reach this run.
 */
internal suspend fun scrapeSongs(
    context: Context,
    songs: State<List<Song>>,
    scrapeCover: MutableState<Boolean>,
    scrapeLyrics: MutableState<Boolean>,
    neteaseSource: MutableState<Boolean>
) = Scraper.scrape(
    context,
    songs.value,
    scrapeCover.value,
    scrapeLyrics.value,
    400,
    neteaseSource.value
)
