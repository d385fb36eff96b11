/*
 * Shows the playlist library and, once a card is opened, that playlist's songs. It also holds the
 * naming and add-to-playlist dialogs used elsewhere. The opened id lives in saveable state: when
 * it is set, the page switches to a SongList, and the Favorites id lists the library's favorite
 * uris instead of PlaylistStore data. Playlist data comes from PlaylistStore and is reread
 * whenever its revision flow emits a new value. New names are requested by putting a NamingRequest
 * into MainState.naming.
 */
package com.mivaza.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import com.dramenia.theme.LiquidRadii
import com.dramenia.theme.LiquidSpacing
import com.mivaza.app.data.PlaylistStore
import com.mivaza.app.data.Song
import com.mivaza.app.data.decodeSampled
import java.io.File

/** The id [PlaylistsPage] opens for the Favorites card (playlist ids start at 1). */
private const val FAVORITES = 0L

/** 歌单库：红心歌曲卡片与各歌单（封面、名字、歌曲数）；点开一个歌单即列出它的歌曲。 */
@Composable
internal fun PlaylistsPage(state: MainState) {
    val context = LocalContext.current
    val revision by PlaylistStore.revision.collectAsState()
    val favorites by state.app.library.favorites.collectAsState()
    // The list is reread only when revision changes.
    val lists = remember(revision) { PlaylistStore.list(context) }
    // rememberSaveable keeps the opened playlist across configuration changes; null means the
    // library list is shown.
    var open by rememberSaveable { mutableStateOf<Long?>(null) }
    // Holds the id waiting for delete confirmation; null means no dialog.
    var deleting by remember { mutableStateOf<Long?>(null) }
    // Says which cover the picker result is for: a playlist id, or null for Favorites.
    var coverTarget by remember { mutableStateOf<Long?>(null) }
    // A cancelled pick returns null and changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importPlaylistCover(context, uri, coverTarget)
    }
    // The target must be set before launch because the result callback reads it later.
    fun pickCover(target: Long?) { coverTarget = target; picker.launch("image/*") }

    open?.let { id ->
        val playlist = lists.firstOrNull { it.id == id }
        // If the opened playlist is no longer in lists, the page drops back to the library. This
        // pass draws nothing, and the state change recomposes.
        if (id != FAVORITES && playlist == null) { open = null; return }
        // Favorites reads no uris here, because its songs come from the library below.
        val uris = remember(revision, id) { if (id == FAVORITES) emptyList() else PlaylistStore.songs(context, id) }
        val byUri = state.songs.value.associateBy { it.uri }
        // Playlist uris missing from the library are skipped, and the playlist's order is kept;
        // Favorites follows library order.
        val songs = if (id == FAVORITES) state.songs.value.filter { it.uri in favorites } else uris.mapNotNull { byUri[it] }
        // This is disabled while the player is open, so this page does not take back presses then.
        BackHandler(!state.playerOpen.value) { open = null }
        // Only real playlists get a Remove item; for Favorites the menu adds nothing.
        SongList(
            state, songs, stringResource(R.string.pl_empty), Modifier.fillMaxSize().padding(horizontal = LiquidSpacing.page),
            menu = { song, dismiss ->
                if (playlist != null) DropdownMenuItem(
                    { Text(stringResource(R.string.settings_remove)) },
                    { PlaylistStore.remove(context, playlist.id, song.uri); dismiss() },
                )
            },
        ) {
            // The header item holds a back button and the playlist's or Favorites' name.
            item {
                Row(Modifier.padding(top = LiquidSpacing.page), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ open = null }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.pl_back)) }
                    Text(
                        playlist?.name ?: stringResource(R.string.nav_favorites), style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        return
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = LiquidSpacing.page)) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = LiquidSpacing.page), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { PageTitle(Page.Playlists) }
                // The request's onConfirm creates a playlist with the confirmed name.
                IconButton({ state.naming.value = NamingRequest(context.getString(R.string.pl_new), "") { PlaylistStore.create(context, it) } }) {
                    Icon(Icons.Rounded.Add, stringResource(R.string.pl_new))
                }
            }
        }
        item {
            val name = stringResource(R.string.nav_favorites)
            // The count is the size of the favorites set, which can include uris that are not in
            // the library, so it can exceed the songs listed when the card is opened. Its menu
            // only changes the cover, with a null target.
            PlaylistCard(name, favorites.size, PlaylistStore.favoritesCover(context), { open = FAVORITES }) { dismiss ->
                DropdownMenuItem({ Text(stringResource(R.string.pl_change_cover)) }, { dismiss(); pickCover(null) })
            }
        }
        // The hint appears only when there are no user playlists; the Favorites card is always
        // shown.
        if (lists.isEmpty()) item {
            Text(stringResource(R.string.pl_empty_hint), Modifier.padding(vertical = LiquidSpacing.page), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Keyed by id, so each card's menu state stays with its playlist when the list changes.
        items(lists, key = { it.id }) { p ->
            PlaylistCard(p.name, p.count, p.cover, { open = p.id }) { dismiss ->
                DropdownMenuItem({ Text(stringResource(R.string.pl_rename)) }, {
                    dismiss()
                    state.naming.value = NamingRequest(context.getString(R.string.pl_rename), p.name) { PlaylistStore.rename(context, p.id, it) }
                })
                DropdownMenuItem({ Text(stringResource(R.string.pl_change_cover)) }, { dismiss(); pickCover(p.id) })
                // This only marks the id; the dialog below performs the delete.
                DropdownMenuItem({ Text(stringResource(R.string.pl_delete)) }, { dismiss(); deleting = p.id })
            }
        }
    }
    // Confirm deletes and closes, while dismissing or cancelling only closes.
    deleting?.let { id ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.pl_delete)) },
            text = { Text(stringResource(R.string.pl_delete_sub)) },
            confirmButton = { TextButton({ PlaylistStore.delete(context, id); deleting = null }) { Text(stringResource(R.string.pl_confirm)) } },
            dismissButton = { TextButton({ deleting = null }) { Text(stringResource(R.string.pl_cancel)) } },
        )
    }
}

/** A playlist's card: cover, [name] and song count; tapped to open, "⋮" for its [menu]. */
@Composable
private fun PlaylistCard(name: String, count: Int, cover: String?, onOpen: () -> Unit, menu: @Composable (dismiss: () -> Unit) -> Unit) {
    // Tracks whether this card's dropdown is open.
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = LiquidSpacing.tight).clip(RoundedCornerShape(LiquidRadii.medium))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .5f)).clickable(onClick = onOpen)
            .padding(LiquidSpacing.inline),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaylistCover(cover, Modifier.size(56.dp))
        Column(Modifier.weight(1f).padding(horizontal = LiquidSpacing.leading)) {
            Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(stringResource(R.string.pl_count, count), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Box {
            IconButton({ open = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "$name ⋮") }
            // menu receives a dismiss lambda that closes this dropdown; the items passed in
            // PlaylistsPage call it.
            DropdownMenu(open, { open = false }) { menu { open = false } }
        }
    }
}

/** The cover image at [rel] under filesDir, or a plain placeholder when there is none. */
@Composable
private fun PlaylistCover(rel: String?, modifier: Modifier) {
    val context = LocalContext.current
    val px = 168
    // The bitmap is remembered per rel, so the file is read and decoded on the composing thread
    // only when the path changes. A missing file or a null decode shows the placeholder.
    val bitmap = remember(rel) {
        rel?.let { File(context.filesDir, it) }?.takeIf { it.isFile }?.let { decodeSampled(it.readBytes(), px)?.asImageBitmap() }
    }
    val shape = RoundedCornerShape(LiquidRadii.small)
    if (bitmap != null) {
        Image(bitmap, null, modifier.clip(shape), contentScale = ContentScale.Crop)
    } else {
        Box(modifier.clip(shape).background(MaterialTheme.colorScheme.primary.copy(alpha = .25f)), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.QueueMusic, null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/** The dialog of a [NamingRequest]: a name field; confirm takes only a name that isn't blank. */
@Composable
internal fun NamingDialog(request: NamingRequest, onClose: () -> Unit) {
    // The cursor starts after the given name.
    var field by remember(request) { mutableStateOf(TextFieldValue(request.initial, TextRange(request.initial.length))) }
    // field is remembered per request, so a new request starts with its own initial name, and text
    // always holds the latest edit.
    val text = field.text
    // Focus is requested once per request by the LaunchedEffect inside the text slot.
    val focus = remember { FocusRequester() }
    // Confirm trims the name, so "  Mix  " becomes "Mix", and it is disabled for blank text;
    // onConfirm runs before onClose.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(request.title) },
        text = {
            OutlinedTextField(field, { field = it }, Modifier.fillMaxWidth().focusRequester(focus), singleLine = true)
            LaunchedEffect(request) { focus.requestFocus() }
        },
        confirmButton = {
            TextButton({ request.onConfirm(text.trim()); onClose() }, enabled = text.isNotBlank()) { Text(stringResource(R.string.pl_confirm)) }
        },
        dismissButton = { TextButton(onClose) { Text(stringResource(R.string.pl_cancel)) } },
    )
}

/** "Add to playlist" for [song]: each playlist, and a new one named through [MainState.naming]. */
@Composable
internal fun AddToPlaylistDialog(state: MainState, song: Song, onClose: () -> Unit) {
    val context = LocalContext.current
    // The list is read once when the dialog enters composition and does not follow revision.
    val lists = remember { PlaylistStore.list(context) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.pl_add_title)) },
        text = {
            Column {
                // Tapping a playlist adds the song's uri and closes the dialog.
                lists.forEach { p ->
                    Text(
                        p.name, Modifier.fillMaxWidth().clickable { PlaylistStore.add(context, p.id, song.uri); onClose() }
                            .padding(vertical = LiquidSpacing.inline),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Text(
                    stringResource(R.string.pl_add_new),
                    Modifier.fillMaxWidth().clickable {
                        // This dialog closes first, then the naming request is posted.
                        onClose()
                        // The song is added only when create returns an id; a null result adds
                        // nothing.
                        state.naming.value = NamingRequest(context.getString(R.string.pl_new), "") { name ->
                            PlaylistStore.create(context, name)?.let { PlaylistStore.add(context, it, song.uri) }
                        }
                    }.padding(vertical = LiquidSpacing.inline),
                    style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.primary,
                )
            }
        },
        confirmButton = { TextButton(onClose) { Text(stringResource(R.string.pl_cancel)) } },
    )
}
