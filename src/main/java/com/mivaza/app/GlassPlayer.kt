/*
 * Draws the full-screen glass player. Over the song's backdrop it stacks a close row with a menu,
 * the cover, the titles, the queue and the click wheel. A local highlight index moves one queue
 * row per wheel tick and drives both the row tint and the list scroll. The wheel's centre taps
 * call the player's toggle and next. WheelMenu carries cover, backup and tint actions in two
 * dropdowns, the second opened from the first.
 */
package com.mivaza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dramenia.theme.LiquidSpacing
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.mivaza.app.data.PlayerStyleState
import com.mivaza.app.ui.Artwork
import com.mivaza.app.ui.ClickWheel
import com.mivaza.app.ui.PlayerBackdrop
import com.mivaza.app.ui.PlayerRevealProgress
import com.mivaza.app.ui.PlayerTargets
import com.mivaza.app.ui.WheelGlassTints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 玻璃转盘风格的播放页：背景上的封面、标题、歌手、队列与着色的点按转盘。转盘转一格高亮队列的上一行或下一行，
 * 中心单击播放 / 暂停，双击播放下一首；右上角菜单：清除刮削封面、恢复封面、导出备份、转盘色调。
 */
@Composable
internal fun GlassPlayer(state: MainState) {
    val player = state.app.player
    val ui by player.ui.collectAsState()
    val song = player.song(ui.id)
    // The backdrop layer is recorded from PlayerBackdrop below and sampled by the ClickWheel's
    // glass.
    val backdrop = rememberLayerBackdrop()
    // The highlight starts on the song playing and follows it when it changes.
    var highlight by remember(ui.id) { mutableIntStateOf(ui.queue.indexOfFirst { it.id == ui.id }.coerceAtLeast(0)) }
    val rows = rememberLazyListState()
    // The list scrolls so one row stays visible above the highlight: highlight 5 brings row 4 to
    // the top. Nothing runs on an empty queue.
    LaunchedEffect(highlight) { if (ui.queue.isNotEmpty()) rows.animateScrollToItem((highlight - 1).coerceAtLeast(0)) }

    Box(Modifier.fillMaxSize()) {
        // Its alpha follows the reveal progress, so the backdrop fades in with the opening
        // animation.
        PlayerBackdrop(song, Modifier.layerBackdrop(backdrop).graphicsLayer { alpha = PlayerRevealProgress.backdropAlpha })
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = LiquidSpacing.page),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth()) {
                IconButton(onClick = state::closePlayer) {
                    Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.player_close), tint = Color.White)
                }
                Spacer(Modifier.weight(1f))
                // The Spacer pushes the menu to the right edge.
                WheelMenu(state)
            }
            // Cover, queue and wheel share the height left, so the wheel fits small screens too.
            val square = Modifier.aspectRatio(1f, matchHeightConstraintsFirst = true)
            // The cover's bounds are recorded in root coordinates on every placement, for use by
            // PlayerTargets.
            Artwork(song, Modifier.weight(1f).then(square).onGloballyPositioned { PlayerTargets.cover = it.boundsInRoot() }, 24, 420)
            TrackTexts(ui, song)
            // Cover, queue and wheel split the free height 1 : 0.8 : 1.6. From 680 px that is 200,
            // 160 and 320 px, before the square and the 280 dp cap shrink them.
            LazyColumn(Modifier.weight(0.8f).fillMaxWidth(), rows) {
                itemsIndexed(ui.queue) { i, item ->
                    val on = i == highlight
                    Text(
                        listOf(item.title, item.artist).filter { it.isNotBlank() }.joinToString(" · "), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(if (on) Color.White.copy(alpha = 0.22f) else Color.Transparent)
                            .semantics { selected = on }.padding(horizontal = LiquidSpacing.inline, vertical = 6.dp),
                    )
                }
            }
            // The wheel is named by what its centre does now: pause while playing, play while paused.
            val centre = stringResource(if (ui.playing) R.string.player_pause else R.string.player_play)
            Box(
                Modifier.padding(vertical = LiquidSpacing.inline).weight(1.6f).sizeIn(maxWidth = 280.dp).then(square)
                    .semantics { contentDescription = centre },
                contentAlignment = Alignment.Center,
            ) {
                ClickWheel(
                    backdrop,
                    onTick = { d -> if (ui.queue.isNotEmpty()) highlight = (highlight + d).coerceIn(0, ui.queue.lastIndex) },
                    onCenterTap = player::toggle,
                    onCenterDoubleTap = player::next,
                    modifier = Modifier.fillMaxSize(),
                    ringTint = PlayerStyleState.tint.color,
                )
                // The icon has no description because the enclosing Box already names the centre
                // action.
                Icon(if (ui.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, Modifier.size(40.dp), tint = Color.White)
            }
        }
    }
}

/** The wheel's menu: clear scraped covers and scrape again, restore covers, export a backup, the wheel's tint. */
@Composable
private fun WheelMenu(state: MainState) {
    val context = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    // The tint menu has its own flag, so it can open after the main menu has closed.
    var tints by remember { mutableStateOf(false) }
    val export = rememberBackupExport(state)
    Box {
        IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, stringResource(R.string.pl_settings), tint = Color.White) }
        DropdownMenu(menu, onDismissRequest = { menu = false }) {
            MenuItem(R.string.wheel_clear_scraped) {
                menu = false
                // Both cover actions run in the composition's scope on the main thread. Clearing
                // covers is given the song list and the netease source switch.
                state.scope.launch(Dispatchers.Main) { clearCoversAndScrape(context, state.songs, state.neteaseSource) }
            }
            MenuItem(R.string.settings_restore_covers) {
                menu = false
                state.scope.launch(Dispatchers.Main) { restoreWheelCovers(context, state.songs) }
            }
            MenuItem(R.string.wheel_export) {
                menu = false
                // export is the launcher that rememberBackupExport returns.
                export()
            }
            // This closes the main menu and opens the tint menu in the same step.
            MenuItem(R.string.wheel_tint) { menu = false; tints = true }
        }
        // The presets, then the custom tint (any index past them), which Settings adjusts.
        val tint = PlayerStyleState.tint
        // Picking any entry, including the custom one, changes only the index. Hue, level and
        // saturation are kept.
        DropdownMenu(tints, onDismissRequest = { tints = false }) {
            (WheelGlassTints.map { it.nameRes } + R.string.wheel_tint_custom).forEachIndexed { i, name ->
                DropdownMenuItem(
                    text = { Text(stringResource(name), style = MaterialTheme.typography.bodyMedium) },
                    leadingIcon = { Swatch(tint.copy(index = i).color) },
                    onClick = { tints = false; PlayerStyleState.setTint(context, tint.copy(index = i)) },
                )
            }
        }
    }
}

/**
 * A dropdown item whose text is the string resource label.
 */
@Composable
private fun MenuItem(label: Int, onClick: () -> Unit) =
    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = onClick)
