/*
 * Builds the library page: the title, the scan status line, library counts and a search field
 * above the songs that match the query. Filtering is remembered per song list and query, and the
 * query survives configuration changes. The file also holds the page title used by other pages and
 * the Settings row that starts a rescan.
 */
package com.mivaza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dramenia.theme.LiquidSpacing

@Composable
internal fun LibraryPage(state: MainState) {
    // Reading the State's value here makes the page recompose whenever the library list changes.
    val songs = state.songs.value
    val status by state.app.library.status.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    // Title, artist or album containing the query, case ignored.
    val shown = remember(songs, query) {
        val q = query.trim()
        songs.filter { s -> q.isEmpty() || listOf(s.title, s.artist, s.album).any { it.contains(q, ignoreCase = true) } }
    }
    // The empty text tells an empty library apart from a search with no match.
    val empty = stringResource(if (songs.isEmpty()) R.string.empty_library else R.string.empty_no_match)
    SongList(state, shown, empty, Modifier.fillMaxSize().padding(horizontal = LiquidSpacing.page)) {
        item { Row(Modifier.padding(top = LiquidSpacing.page)) { PageTitle(Page.Library) } }
        item {
            Text(status.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        item {
            // Hi-res: above 48 kHz or deeper than 16 bit.
            val hires = songs.count { it.sampleRate > 48000 || it.bitDepth > 16 }
            Row(Modifier.padding(vertical = LiquidSpacing.inline), horizontalArrangement = Arrangement.spacedBy(LiquidSpacing.item)) {
                // All three counts are over the whole library, not over the filtered list.
                listOf(
                    stringResource(R.string.stat_all, songs.size),
                    stringResource(R.string.stat_lossless, songs.count { it.lossless }),
                    stringResource(R.string.stat_hires, hires),
                ).forEach { Text(it, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary) }
            }
        }
        item {
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth().padding(bottom = LiquidSpacing.inline), singleLine = true,
                placeholder = { Text(stringResource(R.string.player_search_hint)) },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton({ query = "" }) {
                        Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.player_clear_search))
                    }
                },
            )
        }
    }
}

@Composable
internal fun PageTitle(page: Page) {
    // Shows the page's title resource in the headline style.
    Text(stringResource(page.titleRes), style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)
}

/** Settings: the library section, a rescan row showing the scan while it runs. */
@Composable
internal fun LibrarySettings(state: MainState) {
    val status by state.app.library.status.collectAsState()
    SettingsHeader(stringResource(R.string.settings_library))
    SettingsRow(
        stringResource(R.string.settings_rescan),
        if (status.running) status.message else stringResource(R.string.settings_rescan_library),
        onClick = { state.app.library.scan() },
    )
}
