/*
 * Builds the full-screen player and the mini bar that opens it. PlayerPage chooses the glass or
 * wave layout. The wave layout collects PlayerConnection.ui, polls the playhead every 250 ms,
 * loads lyrics for each song and switches its middle area among cover, lyrics and queue. Controls
 * call PlayerConnection directly, and the screen updates when ui emits. TrackTexts, CoverMiddle
 * and NowPlayingBar record on-screen rects and text styles in PlayerTargets and
 * MainState.playerOrigin for the open and close animation, while PlayerRevealProgress alphas fade
 * the backdrop and texts during it.
 */
package com.mivaza.app

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dramenia.theme.LiquidSpacing
import com.mivaza.app.data.CoverStore
import com.mivaza.app.data.LyricsRepository
import com.mivaza.app.data.PlayerStyle
import com.mivaza.app.data.PlayerStyleState
import com.mivaza.app.data.Song
import com.mivaza.app.data.formatTime
import com.mivaza.app.ui.Artwork
import com.mivaza.app.ui.PlayerBackdrop
import com.mivaza.app.ui.PlayerReveal
import com.mivaza.app.ui.PlayerRevealProgress
import com.mivaza.app.ui.PlayerTargets
import com.mivaza.app.ui.WaveMiddle
import com.mivaza.app.ui.WaveSeekDragHandler
import com.mivaza.app.ui.loadCoverBitmap
import com.mivaza.app.ui.loadPlayerArtwork
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun PlayerPage(state: MainState) {
    // This is re-evaluated on every composition of PlayerPage, so a style change swaps the whole
    // page.
    if (PlayerStyleState.style == PlayerStyle.GLASS) GlassPlayer(state) else WavePlayer(state)
}

/** 波形风格的播放页：背景、中间区（封面 / 歌词 / 队列）、标题、波形进度条与控制键。 */
@Composable
internal fun WavePlayer(state: MainState) {
    val player = state.app.player
    val ui by player.ui.collectAsState()
    // This is null when nothing is loaded or the id was never stored by PlayerConnection, and
    // every child below accepts a null song.
    val song = player.song(ui.id)
    val context = LocalContext.current
    // Held only with remember, so the middle area starts at the cover each time this page enters
    // composition again.
    var middle by remember { mutableStateOf(WaveMiddle.Cover) }
    // Keyed on the uri, so a song change reloads. Until load returns, value keeps the previous
    // song's lines, because produceState does not reset it.
    val lyrics by produceState<List<LyricsRepository.Line>?>(null, song?.uri) {
        value = song?.let { LyricsRepository.load(context.applicationContext, it) }
    }
    val position by rememberPosition(player)
    // With lines at 0, 5000 and 9000 ms and position 6200, current is 1. It is -1 before the first
    // timestamp or while lyrics is null.
    val current = lyrics?.indexOfLast { it.timeMs <= position } ?: -1

    Box(Modifier.fillMaxSize()) {
        // The alpha is read inside graphicsLayer, so the fade follows PlayerRevealProgress without
        // changing layout.
        PlayerBackdrop(song, Modifier.graphicsLayer { alpha = PlayerRevealProgress.backdropAlpha })
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = LiquidSpacing.page),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = state::closePlayer) {
                    Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.player_close), tint = Color.White)
                }
                Spacer(Modifier.weight(1f))
                // The current media id is the favorite key.
                FavoriteButton(state, ui.id)
                // The queue button toggles between queue and cover; pressed from lyrics, it opens
                // the queue.
                IconButton(onClick = { middle = if (middle == WaveMiddle.Queue) WaveMiddle.Cover else WaveMiddle.Queue }) {
                    Icon(Icons.AutoMirrored.Filled.QueueMusic, stringResource(R.string.player_queue), tint = Color.White)
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when (middle) {
                    WaveMiddle.Cover -> CoverMiddle(song, lyrics, current) { middle = WaveMiddle.Lyrics }
                    WaveMiddle.Lyrics -> LyricsView(lyrics, current) { middle = WaveMiddle.Cover }
                    WaveMiddle.Queue -> QueueView(player, ui) { middle = WaveMiddle.Cover }
                }
            }
            TrackTexts(ui, song)
            // The media id seeds the waveform, so each song keeps the same bars.
            WaveSeekBar(ui.id, position, ui.duration, player::seek)
            Row(Modifier.fillMaxWidth()) {
                // Both times go through formatTime; duration is 0 while unknown.
                Text(formatTime(position), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.weight(1f))
                Text(formatTime(ui.duration), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = LiquidSpacing.inline),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shuffle and repeat are dimmed when off, while previous and next are always drawn
                // active.
                ControlIcon(Icons.Filled.Shuffle, R.string.player_shuffle, ui.shuffle, player::toggleShuffle)
                ControlIcon(Icons.Filled.SkipPrevious, R.string.player_prev, true, player::previous)
                IconButton(onClick = player::toggle, modifier = Modifier.size(72.dp)) {
                    Icon(
                        if (ui.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        stringResource(if (ui.playing) R.string.player_pause else R.string.player_play),
                        tint = Color.White,
                        modifier = Modifier.size(56.dp),
                    )
                }
                ControlIcon(Icons.Filled.SkipNext, R.string.player_next, true, player::next)
                ControlIcon(
                    if (ui.repeat == androidx.media3.common.Player.REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    R.string.player_repeat, ui.repeat != androidx.media3.common.Player.REPEAT_MODE_OFF, player::cycleRepeat,
                )
            }
            // This is shown under the controls while PlaybackUi.error is set.
            ui.error?.let {
                Text(stringResource(R.string.player_error, it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** 播放位置，每 250ms 在主线程上取一次。 */
@Composable
internal fun rememberPosition(player: PlayerConnection): State<Long> {
    // Seeded with the position at first composition, so the first frame does not show 0.
    val position = remember { mutableLongStateOf(player.position) }
    // Keyed on player, so a different connection stops the old loop and starts a new one.
    DisposableEffect(player) {
        val handler = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                // The read happens on the main looper, the thread the player is built and called
                // on.
                position.longValue = player.position
                handler.postDelayed(this, 250)
            }
        }
        // Runs once right away, then every 250 ms through postDelayed until disposed.
        tick.run()
        // Removing the callback ends the chain; otherwise the runnable would keep reposting itself
        // after the page is gone.
        onDispose { handler.removeCallbacks(tick) }
    }
    return position
}

/** 标题、歌手与规格；标题与歌手的落点、字体、颜色记入 [PlayerTargets]，供展开动画飞字。 */
@Composable
internal fun TrackTexts(ui: PlaybackUi, song: Song?) {
    // The fallback order is: the stored song's title, then the media title. After that comes the
    // idle text when nothing is loaded, or the unknown-track text for an untitled loaded item.
    val title = song?.title ?: ui.title.ifBlank { stringResource(if (ui.id == null) R.string.player_idle_title else R.string.player_unknown_track) }
    // The artist falls back the same way, except that a loaded item without an artist shows an
    // empty line.
    val artist = song?.artist ?: ui.artist.ifBlank { if (ui.id == null) stringResource(R.string.player_idle_artist) else "" }
    val titleStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
    val artistStyle = MaterialTheme.typography.titleMedium
    val artistColor = Color.White.copy(alpha = 0.75f)
    // SideEffect runs after each successful composition, so the animation reads the texts and
    // styles now on screen.
    SideEffect {
        PlayerTargets.titleText = title; PlayerTargets.titleStyle = titleStyle; PlayerTargets.titleColor = Color.White
        PlayerTargets.artistText = artist; PlayerTargets.artistStyle = artistStyle; PlayerTargets.artistColor = artistColor
    }
    // The rects are taken in root coordinates, so the animation can compare them with the cover
    // and bar rects regardless of nesting.
    Column(Modifier.fillMaxWidth().padding(vertical = LiquidSpacing.inline).graphicsLayer { alpha = PlayerRevealProgress.textAlpha }) {
        Text(
            title, style = titleStyle, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.onGloballyPositioned { PlayerTargets.titleRect = it.boundsInRoot() },
        )
        Text(
            artist, style = artistStyle, color = artistColor, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.onGloballyPositioned { PlayerTargets.artistRect = it.boundsInRoot() },
        )
        // The spec line is left out when the song is unknown or its spec is empty.
        song?.spec?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = MaterialTheme.typography.labelMedium, color = Color.White.copy(alpha = 0.6f))
        }
    }
}

/** 红心：把正在播放的歌曲加入或移出红心歌曲。 */
@Composable
internal fun FavoriteButton(state: MainState, uri: String?) {
    val favorites by state.app.library.favorites.collectAsState()
    // With no id the heart shows as off and the button is disabled.
    val on = uri != null && uri in favorites
    // Each click writes the opposite of the shown state; the icon changes when the favorites flow
    // emits.
    IconButton(onClick = { uri?.let { state.app.library.setFavorite(it, !on) } }, enabled = uri != null) {
        Icon(
            if (on) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            stringResource(if (on) R.string.player_unfavorite else R.string.player_favorite),
            tint = Color.White,
        )
    }
}

@Composable
private fun ControlIcon(icon: androidx.compose.ui.graphics.vector.ImageVector, label: Int, active: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // Inactive controls are drawn at 45% white.
        Icon(icon, stringResource(label), tint = if (active) Color.White else Color.White.copy(alpha = 0.45f))
    }
}

/** 大封面（落点记入 [PlayerTargets.cover]），下面一行当前歌词，点它切到歌词。 */
@Composable
private fun CoverMiddle(song: Song?, lyrics: List<LyricsRepository.Line>?, current: Int, onLyrics: () -> Unit) {
    val context = LocalContext.current
    // The revision is a key of the load below, so changing a custom cover reloads the art.
    val revision by CoverStore.revision.collectAsState()
    // 先取大图（自选封面优先）；取不到再用展开前已预热的 420px 内嵌封面
    val art by produceState<ImageBitmap?>(null, song?.uri, revision) {
        // This runs on IO. An exception from loadCoverBitmap counts as no cover, a failed fallback
        // also ends as null, and until this returns the previous art stays in value.
        value = withContext(Dispatchers.IO) {
            runCatching { loadCoverBitmap(song, context) }.getOrNull()
                ?: loadPlayerArtwork(song, context).getOrNull()?.asImageBitmap()
        }
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // weight followed by aspectRatio with matchHeightConstraintsFirst makes a square sized
        // from the height left over, so the lyric line below keeps its room.
        val cover = Modifier.weight(1f).aspectRatio(1f, matchHeightConstraintsFirst = true)
            .onGloballyPositioned { PlayerTargets.cover = it.boundsInRoot() }
        val shown = art
        if (shown != null) {
            Image(shown, null, cover.clip(RoundedCornerShape(34.dp)), contentScale = ContentScale.Crop)
        } else {
            // The placeholder is drawn until art loads, and stays when both loads fail.
            Artwork(song, cover, 34, 420)
        }
        // current is coerced to 0, so the first line shows before the first timestamp. A blank
        // line shows ♪, and null or empty lyrics fall to the missing text.
        val line = lyrics?.getOrNull(current.coerceAtLeast(0))?.text?.ifBlank { "♪" }
        Text(
            line ?: stringResource(R.string.lyrics_missing_short),
            color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyLarge, maxLines = 1,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onLyrics).padding(vertical = LiquidSpacing.inline),
        )
    }
}

/** 歌词：逐行列出，当前行加粗高亮并滚到附近；点一下回到封面。 */
@Composable
private fun LyricsView(lines: List<LyricsRepository.Line>?, current: Int, onClose: () -> Unit) {
    // null covers both still-loading and nothing-found, so both show the missing message; a tap
    // anywhere returns to the cover.
    if (lines.isNullOrEmpty()) {
        Column(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onClose() } }, Arrangement.Center, Alignment.CenterHorizontally) {
            Text(stringResource(R.string.lyrics_missing_short), color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.lyrics_missing_hint_full), color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
            )
        }
        return
    }
    val list = rememberLazyListState()
    // Keeps the current line third from the top: current 7 scrolls to item 5 and current 1 to item
    // 0, while 0 and -1 leave the list where it is.
    LaunchedEffect(current) { if (current > 0) list.animateScrollToItem((current - 2).coerceAtLeast(0)) }
    // A tap anywhere on the list closes it; tapping a line does not seek to it.
    LazyColumn(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onClose() } }, list, verticalArrangement = Arrangement.spacedBy(LiquidSpacing.inline)) {
        itemsIndexed(lines) { i, line ->
            val now = i == current
            Text(
                line.text,
                color = if (now) Color.White else Color.White.copy(alpha = 0.45f),
                style = if (now) MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold) else MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().semantics { selected = now },
            )
        }
    }
}

/** 播放队列：当前曲高亮；点一行播它，可上移、下移、移出。 */
@Composable
private fun QueueView(player: PlayerConnection, ui: PlaybackUi, onCollapse: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.queue_title), color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = onCollapse) { Icon(Icons.Filled.ExpandMore, stringResource(R.string.queue_collapse), tint = Color.White) }
        }
        // An empty queue shows a hint and returns before the list is built.
        if (ui.queue.isEmpty()) {
            Text(stringResource(R.string.queue_empty), color = Color.White)
            Text(stringResource(R.string.queue_empty_hint), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            return
        }
        LazyColumn(Modifier.fillMaxSize()) {
            itemsIndexed(ui.queue) { i, item ->
                val now = item.id == ui.id
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(if (now) Color.White.copy(alpha = 0.14f) else Color.Transparent)
                        .clickable { player.playAt(i) }.semantics { selected = now }
                        .padding(start = LiquidSpacing.inline),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(item.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = if (now) FontWeight.Bold else null)
                        Text(item.artist, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                    // Moves only swap with a neighbour. The top row's up and the last row's down
                    // are disabled, and PlayerConnection.move also drops out-of-range targets.
                    IconButton(onClick = { player.move(i, i - 1) }, enabled = i > 0) {
                        Icon(Icons.Filled.ArrowUpward, stringResource(R.string.queue_move_up), tint = Color.White.copy(alpha = if (i > 0) 1f else 0.3f))
                    }
                    IconButton(onClick = { player.move(i, i + 1) }, enabled = i < ui.queue.lastIndex) {
                        Icon(Icons.Filled.ArrowDownward, stringResource(R.string.queue_move_down), tint = Color.White.copy(alpha = if (i < ui.queue.lastIndex) 1f else 0.3f))
                    }
                    // Removing shifts every later row up by one; the list is rebuilt from the next
                    // ui snapshot.
                    IconButton(onClick = { player.remove(i) }) {
                        Icon(Icons.Filled.Close, stringResource(R.string.queue_remove), tint = Color.White)
                    }
                }
            }
        }
    }
}

/** 波形进度条：每首歌一条固定的波形，已播部分亮起；拖动经 [WaveSeekDragHandler] 跳转。 */
@Composable
private fun WaveSeekBar(seed: String?, position: Long, duration: Long, onSeek: (Long) -> Unit) {
    val dragging = remember { mutableStateOf(false) }
    val dragValue = remember { mutableFloatStateOf(0f) }
    // While dragging, the bar follows dragValue instead of the polled position, so the drag is not
    // pulled back every 250 ms.
    val shown = if (dragging.value) dragValue.floatValue else position.toFloat()
    // Position 50,000 of 200,000 ms gives 0.25, and a zero duration gives 0.
    val fraction = if (duration > 0) (shown / duration).coerceIn(0f, 1f) else 0f
    // The bars are rebuilt only when the seed changes. Random seeded with its hashCode draws the
    // same bars for the same id, and a null id hashes to 0.
    val bars = remember(seed) {
        val r = Random(seed.hashCode())
        // Each height lies between 0.2 and 1, because the sine term and the random factor are each
        // at most 1.
        List(56) { 0.2f + 0.8f * abs(sin(it * 0.37f)) * (0.55f + 0.45f * r.nextFloat()) }
    }
    // The handler is recreated when duration or onSeek changes, so drag positions map onto the
    // current duration.
    val drag = remember(duration, onSeek) { WaveSeekDragHandler(duration, dragging, dragValue, onSeek) }
    // pointerInput restarts the gesture whenever duration or the handler changes.
    Canvas(Modifier.fillMaxWidth().height(44.dp).pointerInput(duration, drag)) {
        val step = size.width / bars.size
        val mid = size.height / 2
        bars.forEachIndexed { i, h ->
            val x = i * step + step / 2
            // A bar lights when its centre is at or before fraction; at 0.25, (i + 0.5) / 56 ≤
            // 0.25 holds for i = 0 to 13, so 14 bars light.
            val played = (i + 0.5f) / bars.size <= fraction
            drawLine(
                if (played) Color.White else Color.White.copy(alpha = 0.3f),
                Offset(x, mid - h * mid), Offset(x, mid + h * mid),
                strokeWidth = step * 0.55f, cap = StrokeCap.Round,
            )
        }
    }
}

/** 底部的正在播放条：点它重新展开播放页（封面从这里的小封面长出来）；播放页开着或正在收起时不显示。 */
@Composable
internal fun NowPlayingBar(state: MainState) {
    val player = state.app.player
    val ui by player.ui.collectAsState()
    // The bar is hidden when nothing is loaded, while the player page is open, and while it is
    // collapsing.
    if (ui.id == null || state.playerOpen.value || PlayerReveal.collapsing) return
    // Holds the thumbnail's last rect in root coordinates; it is null until the thumbnail is first
    // laid out.
    var thumb by remember { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
    val open = stringResource(R.string.home_open_player)
    // A click stores the thumbnail rect in playerOrigin before setting playerOpen, so the opening
    // animation already has its start rect.
    Row(
        Modifier.fillMaxWidth().padding(bottom = LiquidSpacing.inline).clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClickLabel = open) { state.playerOrigin.value = thumb; state.playerOpen.value = true }
            .semantics { contentDescription = open }
            .padding(LiquidSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(player.song(ui.id), Modifier.size(44.dp).onGloballyPositioned { thumb = it.boundsInRoot() }, 12)
        Column(Modifier.weight(1f).padding(horizontal = LiquidSpacing.inline)) {
            // Shows ui.title and ui.artist directly, without the song-based fallback that
            // TrackTexts uses.
            Text(ui.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(ui.artist, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = player::toggle) {
            Icon(
                if (ui.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                stringResource(if (ui.playing) R.string.player_pause else R.string.player_play),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
