/*
 * Hosts the app's main screen and the state its pages share. LocalMusicApp picks the light or dark
 * mode and the skin, and wraps one movable MainScreen in that theme. MainScreen stacks the chosen
 * page, recorded into a backdrop layer, under the now-playing bar and glass tab bar. Over those it
 * places the player reveal, the update prompt and any open dialog. MainState carries the player's
 * open flag and origin, the scrape switches and the dialog requests. Its play and closePlayer
 * methods change those flags in the order the reveal animation reads them.
 */
package com.mivaza.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dramenia.glass.GlassTabBar
import com.dramenia.theme.LiquidSpacing
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.mivaza.app.data.Dsd
import com.mivaza.app.data.Song
import com.mivaza.app.data.UiMode
import com.mivaza.app.data.UiSettings
import com.mivaza.app.data.UiSkin
import com.mivaza.app.data.UpdateChecker
import com.mivaza.app.ui.NothingSkin
import com.mivaza.app.ui.PlayerReveal
import com.mivaza.app.ui.PlayerRevealOrigin
import com.mivaza.app.ui.UpdatePrompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** What the pages share: the app's library and player, and the player's open state. */
internal class MainState(val app: LocalMusicApplication, val scope: CoroutineScope, val songs: State<List<Song>>) {
    /**
     * playerOpen drives PlayerReveal. playerOrigin is the card rectangle the reveal grows from, or
     * null when none was recorded.
     */
    val playerOpen = mutableStateOf(false)
    val playerOrigin = mutableStateOf<Rect?>(null)
    private val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /** The scrape switches of Settings (kept in "settings"), also read by the glass player's wheel menu. */
    val scrapeCover = mutableStateOf(settings.getBoolean("scrapeCover", true))
    val scrapeLyrics = mutableStateOf(settings.getBoolean("scrapeLyrics", false))
    val neteaseSource = mutableStateOf(settings.getBoolean("neteaseSource", true))
    /** The name dialog open (new / rename playlist), and the song whose "add to playlist" dialog is open. */
    val naming = mutableStateOf<NamingRequest?>(null)
    val addingToPlaylist = mutableStateOf<Song?>(null)

    /** Plays [list] from [song] and opens the player from that song's card; DSD goes through its conversion. */
    fun play(context: Context, list: List<Song>, song: Song) {
        // DSD songs are handed to playSongFromList together with the origin and open states. The
        // return skips the direct path below.
        if (Dsd.isDsd(song.uri)) {
            // On the main thread, where the player lives, whatever dispatcher the composition's scope has.
            scope.launch(Dispatchers.Main) { playSongFromList(context, song, app.player, list, playerOrigin, playerOpen) }
            return
        }
        // Playback starts first. The origin is set before the open flag, so the reveal opens from
        // the tapped card, or from null if that card's bounds were never recorded.
        app.player.play(list, song)
        playerOrigin.value = PlayerRevealOrigin.cardBounds[song.uri]
        playerOpen.value = true
    }

    fun closePlayer() {
        // The reveal is told it is collapsing before the open flag drops.
        PlayerReveal.markCollapsing(true)
        playerOpen.value = false
    }
}

@Composable
fun LocalMusicApp() {
    // This gives the dark flag for the chosen mode: SYSTEM follows the device setting, and LIGHT
    // and DARK fix it.
    val dark = when (UiSettings.mode) {
        UiMode.SYSTEM -> isSystemInDarkTheme()
        UiMode.LIGHT -> false
        UiMode.DARK -> true
    }
    // Movable, so a skin change keeps the screen's state (the page shown) under the new theme.
    val screen = remember { movableContentOf { MainScreen() } }
    when (UiSettings.skin) {
        UiSkin.NOTHING -> NothingSkin(dark) { screen() }
        UiSkin.M3E -> {
            val context = LocalContext.current
            // A null seed selects the device's dynamic colour scheme. A seed sets only the primary
            // colour of a default light or dark scheme.
            val seed = UiSettings.accent.seedColor()
            val scheme = when {
                seed == null && dark -> dynamicDarkColorScheme(context)
                seed == null -> dynamicLightColorScheme(context)
                dark -> darkColorScheme(primary = seed)
                else -> lightColorScheme(primary = seed)
            }
            MaterialTheme(colorScheme = scheme) { screen() }
        }
    }
}

@Composable
private fun MainScreen() {
    // This cast requires the Application class to be LocalMusicApplication.
    val app = LocalContext.current.applicationContext as LocalMusicApplication
    val scope = rememberCoroutineScope()
    val songs = app.library.songs.collectAsState()
    // MainState is built once and keeps the first scope and the songs State. That State object
    // itself tracks later lists.
    val state = remember { MainState(app, scope, songs) }
    // The chosen page survives configuration changes.
    var page by rememberSaveable { mutableStateOf(Page.Library) }
    val backdrop = rememberLayerBackdrop()
    val playback by app.player.ui.collectAsState()
    val current = app.player.song(playback.id)
    val favorites by app.library.favorites.collectAsState()

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The page is recorded into the backdrop that the tab bar's glass refracts. The bottom
        // padding is 210 dp while something is loaded and 140 dp otherwise, so content clears the
        // bars.
        Box(
            Modifier.fillMaxSize().layerBackdrop(backdrop).background(MaterialTheme.colorScheme.background)
                .statusBarsPadding().padding(bottom = if (playback.id != null) 210.dp else 140.dp),
        ) {
            when (page) {
                Page.Library -> LibraryPage(state)
                Page.Playlists -> PlaylistsPage(state)
                Page.Favorites -> FavoritesPage(state)
                Page.Settings -> SettingsPage(state)
            }
        }
        Column(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .padding(horizontal = LiquidSpacing.page, vertical = LiquidSpacing.inline),
        ) {
            NowPlayingBar(state)
            // Tabs map to Page.entries by ordinal, so the tab order is the enum's declaration
            // order.
            GlassTabBar(backdrop, Page.entries.size, page.ordinal, { page = Page.entries[it] }) { i, active ->
                val p = Page.entries[i]
                val tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(p.icon, contentDescription = null, tint = tint)
                    Text(stringResource(p.titleRes), color = tint, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The reveal gets the playing song, whether its uri is a favourite, and the playing flag.
        PlayerReveal(state.playerOpen.value, state.playerOrigin.value, current, current?.uri in favorites, playback.playing) {
            PlayerPage(state)
        }
        // Back closes the player only while it is open; otherwise back is not intercepted.
        BackHandler(state.playerOpen.value) { state.closePlayer() }
        // Drawn after the player, so an update prompt shows above it.
        UpdateOverlay(backdrop, Modifier.align(Alignment.Center))
        // The dialogs come last, so they sit above everything. Dismissing one clears its request
        // and removes it.
        state.addingToPlaylist.value?.let { AddToPlaylistDialog(state, it) { state.addingToPlaylist.value = null } }
        state.naming.value?.let { NamingDialog(it) { state.naming.value = null } }
    }
}

/** Checks for an update once at start and shows [UpdatePrompt] while one is offered. */
@Composable
private fun UpdateOverlay(backdrop: LayerBackdrop, modifier: Modifier) {
    // Checks once for an update and shows a prompt only while one is offered. The download's
    // progress, running flag and error message are kept as local state that the prompt displays.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var update by remember { mutableStateOf<UpdateChecker.Update?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var done by remember { mutableLongStateOf(0L) }
    var total by remember { mutableLongStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the check runs once per composition of this overlay. While it returns
    // null, nothing is drawn.
    LaunchedEffect(Unit) { update = UpdateChecker.check(context) }
    val u = update ?: return
    Box(modifier) {
        UpdatePrompt(
            backdrop, u, downloading, if (total > 0) done.toFloat() / total else 0f, done, total, error,
            onUpdate = {
                error = null
                downloading = true
                scope.launch {
                    // Any exception from download or install shows the network-failure text.
                    // downloading is cleared either way.
                    try {
                        // The progress callback writes done and total, which recompose the
                        // prompt's progress.
                        val apk = UpdateChecker.download(context, u) { d, t -> done = d; total = t }
                        UpdateChecker.install(context, apk)
                    } catch (e: Exception) {
                        error = context.getString(R.string.update_net_fail)
                    }
                    downloading = false
                }
            },
            onDismiss = { update = null },
        )
    }
}
