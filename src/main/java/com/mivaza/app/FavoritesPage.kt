/*
 * Shows the favourites page: the library's songs whose uri is in the favourites set, listed by the
 * shared SongList under the page title. The list recomposes when either the songs or the
 * favourites flow changes.
 */
package com.mivaza.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dramenia.theme.LiquidSpacing

/** 红心歌曲：库中被标红心的歌曲，点按像歌曲库一样播放。 */
@Composable
internal fun FavoritesPage(state: MainState) {
    val favorites by state.app.library.favorites.collectAsState()
    // Filtering the library keeps its order. A favourite uri with no song in the library shows
    // nothing.
    val songs = state.songs.value.filter { it.uri in favorites }
    SongList(state, songs, stringResource(R.string.empty_favorites), Modifier.fillMaxSize().padding(horizontal = LiquidSpacing.page)) {
        item { Row(Modifier.padding(top = LiquidSpacing.page)) { PageTitle(Page.Favorites) } }
    }
}
