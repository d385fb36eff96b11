package com.mivaza.app

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dramenia.theme.LiquidRadii
import com.dramenia.theme.LiquidSpacing
import com.mivaza.app.data.Song
import com.mivaza.app.ui.Artwork
import com.mivaza.app.ui.PlayerRevealOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The songs of a view (Library, Favorites, a playlist) under its [header], one [SongCard] each;
 * [empty] shows when there are none. [menu] adds the view's own entries to each card's menu.
 */
@Composable
internal fun SongList(
    state: MainState,
    songs: List<Song>,
    empty: String,
    modifier: Modifier = Modifier,
    menu: @Composable (song: Song, dismiss: () -> Unit) -> Unit = { _, _ -> },
    header: LazyListScope.() -> Unit = {},
) {
    LazyColumn(modifier) {
        header()
        if (songs.isEmpty()) item {
            Text(empty, Modifier.padding(vertical = LiquidSpacing.page), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        items(songs, key = { it.uri }) { song -> SongCard(state, song, songs) { dismiss -> menu(song, dismiss) } }
    }
}

/** 歌曲卡片：封面、标题、歌手与规格；点按从这首起播放 [list]，"⋮" 打开菜单。 */
@Composable
internal fun SongCard(state: MainState, song: Song, list: List<Song>, menu: @Composable (dismiss: () -> Unit) -> Unit = {}) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // Outside the menu, so the picked image still arrives once the menu has closed.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) state.scope.launch(Dispatchers.IO) { setSongCover(context, song, uri) }
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = LiquidSpacing.tight).clip(RoundedCornerShape(LiquidRadii.medium))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .5f))
            // Where the player reveal starts from when this card is tapped.
            .onGloballyPositioned { PlayerRevealOrigin.cardBounds[song.uri] = it.boundsInRoot() }
            .clickable { state.play(context, list, song) }
            .padding(LiquidSpacing.inline),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(song, Modifier.size(48.dp), radius = 12)
        Column(Modifier.weight(1f).padding(horizontal = LiquidSpacing.leading)) {
            Text(
                song.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.onGloballyPositioned { PlayerRevealOrigin.cardTitle[song.uri] = it.boundsInRoot() },
            )
            Text(
                song.artist, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.onGloballyPositioned { PlayerRevealOrigin.cardArtist[song.uri] = it.boundsInRoot() },
            )
            Text(song.spec, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
        Box {
            IconButton(onClick = { open = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "${song.title} ⋮") }
            DropdownMenu(open, { open = false }) {
                val dismiss = { open = false }
                // Entries of every song card (add to queue, pick cover, add to playlist) go here,
                // each a DropdownMenuItem that calls dismiss(); then the view's own.
                DropdownMenuItem(text = { Text(stringResource(R.string.card_add_queue)) }, onClick = {
                    dismiss()
                    state.app.player.addToQueue(song)
                    Toast.makeText(context, context.getString(R.string.toast_added_queue), Toast.LENGTH_SHORT).show()
                })
                DropdownMenuItem({ Text(stringResource(R.string.player_pick_cover)) }, { dismiss(); pickCover.launch("image/*") })
                DropdownMenuItem({ Text(stringResource(R.string.pl_add_title)) }, { dismiss(); state.addingToPlaylist.value = song })
                menu(dismiss)
            }
        }
    }
}
