/*
 * Draws a full-screen overlay that animates the player page in and out from a tapped song card,
 * driven by one progress value p that runs from 0 to 1 on open and back to 0 on close.
 * PlayerReveal sequences the open: it clears the old cover target, prepares the cover off the main
 * thread, waits briefly for the player page's artwork rect, then animates p. The same p is
 * streamed to PlayerRevealCollector and checked for markCollapsing. From p it derives a dark
 * backdrop, the content fade, a cover box interpolated from the card's square to the target rect,
 * and FlyingText copies of title and artist built from PlayerRevealOrigin and PlayerTargets. All
 * rects are measured in root coordinates and shifted into the overlay's own space before use.
 */
package com.mivaza.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.mivaza.app.data.Song
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 播放页的展开 / 收起动画，叠加在主屏之上：
 *
 *  - 内容层之下铺一层半透明黑色底板；
 *  - 封面矩形从卡片生长为大封面、飞到播放页 Artwork 的落点；
 *  - 标题 / 歌手逐字飞入落点，由轻到实、微微下落后就位。
 *
 * 复制可见文字自己飞，不迁移活节点（见 [PlayerTargets]）。
 */
@Composable
fun PlayerReveal(
    visible: Boolean,
    origin: Rect?,
    song: Song?,
    favorite: Boolean, // 本层不使用
    playing: Boolean, // 本层不使用
    content: @Composable () -> Unit,
) {
    // Collectors launched once with key Unit would otherwise keep the first value of visible;
    // reading through this state lets them see the current one.
    val visibleState = rememberUpdatedState(visible)
    val visibleNow by visibleState
    val ctx = LocalContext.current
    // 展开前先等目标 rect
    var mounted by remember { mutableStateOf(visible) }
    var ready by remember { mutableStateOf(false) }
    var target by remember { mutableStateOf<Rect?>(null) }
    val p = remember { Animatable(if (visible) 0f else 1f) } // 0→1 展开，1→0 收起

    // A change of visible cancels the running block, so a close during an open animates back from
    // wherever p stands rather than from 1.
    LaunchedEffect(visible) {
        if (visible) {
            mounted = true
            ready = false
            // 清掉上一首的封面落点
            PlayerTargets.cover = null
            // This runs before the 120ms wait starts, so cover preparation time does not count
            // against the timeout.
            withContext(Dispatchers.IO) { prepareCover(song, ctx) }
            // 等播放页的目标 rect，最多 120ms；超时则用兜底矩形
            target = withTimeoutOrNull(120L) { awaitCoverRect() }
            // 目标已就位 → 展开
            ready = true
            // Resetting to 0 means each open plays the full 430ms range, even if an interrupted
            // close left p partway.
            p.snapTo(0f)
            p.animateTo(1f, tween(430, easing = FastOutSlowInEasing))
        } else {
            // 收起：正文跟封面一起后退
            p.animateTo(0f, tween(340, easing = FastOutSlowInEasing))
            // The overlay is unmounted only after the close animation completes; until then it
            // keeps drawing the retreating cover and text.
            mounted = false
        }
    }

    // 跟踪动画进度；收起接近终点时通知外层
    LaunchedEffect(Unit) {
        // This fires on every emitted value below 0.05 while hidden, that is, during the last 5%
        // of a close.
        snapshotFlow { p.value }.collect { if (!visibleNow && it < 0.05f) PlayerReveal.markCollapsing(false) }
    }
    // The reveal's progress drives the player page's fades (PlayerRevealProgress).
    LaunchedEffect(Unit) { snapshotFlow { p.value }.collect(PlayerRevealCollector(visibleState)) }

    if (!mounted) return

    // 叠加层铺满主屏根；把叠加层在根里的起点记下来，所有用根坐标记的 rect 都先减去它
    var boxOffset by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { boxOffset = it.positionInRoot() },
    ) {
        val fullW = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val fullH = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        val pv = p.value
        val opening = visible

        // 点下去那张卡的封面（方形）；origin 为空就没有封面动画
        val cardCover = origin?.let { Rect(it.left - boxOffset.x, it.top - boxOffset.y, it.right - boxOffset.x, it.top - boxOffset.y + (it.right - it.left)) }

        // 目标 rect：没拿到 → 用顶部居中的方形兜底
        val y0 = fullH * 0.12f
        val m0 = fullW * 0.07f
        val s0 = fullW - 2f * m0
        // Example with no target: a 1000×2000 px overlay gives m0=70, y0=240 and s0=860, so the
        // fallback is Rect(70, 240, 930, 1100), a square with 7% side margins.
        val measured = target?.shiftedBy(boxOffset) ?: Rect(m0, y0, m0 + s0, y0 + s0)

        // 展开时正文在 0.7 之后才显形；收起时在前 40% 内淡出
        val bodyP = if (opening) ((pv - 0.70f) / 0.30f) else (pv / 0.40f)
        // Example: opening at pv=0.85 gives bodyP=0.5 and alpha 0.5; closing reaches the same
        // alpha at pv=0.2. smooth clamps negative bodyP to 0, so content stays hidden until 0.70
        // on open.
        val contentA = smooth(bodyP)
        // While opening, the scrim reaches full strength by pv=0.55 and drops back to zero between
        // 0.80 and 1.0. Its alpha therefore peaks at 0.55 and is gone once the page is open; when
        // closing it is not drawn.
        val scrim = if (opening) smooth(pv / 0.55f) * (1f - smooth((pv - 0.80f) / 0.20f)) else 0f

        // 底板：内容层之下的半透明黑色
        if (scrim > 0.001f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrim * 0.55f)))

        // 整页按 contentA 淡显
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = contentA }) { content() }

        // 封面从卡片生长到落点，圆角 18→34dp
        if (ready && cardCover != null && measured.width > 1f) {
            // The cover reaches the target by pv=0.85, before its fade starts at 0.90, so it rests
            // on the landing spot during the handover.
            val cp = smooth(pv / 0.85f)
            val left = lerp(cardCover.left, measured.left, cp)
            val top = lerp(cardCover.top, measured.top, cp)
            // cardCover is a square built from the card's width, so width and height are
            // interpolated separately to land on a target that may not be square.
            val size = lerp(cardCover.width, measured.width, cp)
            val sizeH = lerp(cardCover.height, measured.height, cp)
            // 展开末段淡出，交给真 Artwork；收起时只在最后一小段淡出
            val fade = if (opening) 1f - smooth((pv - 0.90f) / 0.10f) else smooth(pv / 0.10f)
            val density = LocalDensity.current
            Box(
                Modifier
                    .offset { IntOffset(left.roundToInt(), top.roundToInt()) }
                    .size(with(density) { size.toDp() }, with(density) { sizeH.toDp() })
                    .graphicsLayer { alpha = fade }
                    .clip(RoundedCornerShape(lerp(18f, 34f, cp).dp)),
            ) { Artwork(song, Modifier.fillMaxSize(), 0, 420) }
        }

        // 标题 / 歌手：复制可见字形从卡上飞到播放页落点
        val uri = song?.uri
        // Both text flights are keyed by the song's uri, so a song without a uri gets no flying
        // text.
        if (ready && uri != null) {
            // The title lands at pv=0.88; the artist's progress below starts 0.04 later.
            val tp = smooth(pv / 0.88f)
            val fade = if (opening) 1f - smooth((pv - 0.90f) / 0.10f) else smooth(pv / 0.10f)
            // Each flight needs the card rect, the player rect and the style; if any of them is
            // null, that line of text is skipped.
            PlayerRevealOrigin.cardTitle[uri]?.let { rect ->
                PlayerTargets.titleRect?.let { end ->
                    PlayerTargets.titleStyle?.let { st ->
                        FlyingText(PlayerTargets.titleText, st, PlayerTargets.titleColor, rect.shiftedBy(boxOffset), end.shiftedBy(boxOffset), tp, 0.022f, fade)
                    }
                }
            }
            PlayerRevealOrigin.cardArtist[uri]?.let { rect ->
                PlayerTargets.artistRect?.let { end ->
                    PlayerTargets.artistStyle?.let { st ->
                        FlyingText(PlayerTargets.artistText, st, PlayerTargets.artistColor, rect.shiftedBy(boxOffset), end.shiftedBy(boxOffset), smooth((pv - 0.04f) / 0.88f), 0.018f, fade)
                    }
                }
            }
        }
    }
}

/**
 * 一段文字从卡上的 rect 飞到播放页落点：
 *  - **位置/尺寸插值**：起点框 → 终点框。
 *  - **逐字浮现**：每字错开出场、由轻到实。
 *
 * 字号不插值：以终态字号排版，再用 [graphicsLayer] 缩放。
 */
@Composable
private fun FlyingText(
    text: String,
    style: TextStyle,
    color: Color,
    start: Rect,
    end: Rect,
    p: Float,
    stagger: Float,
    visibility: Float,
) {
    // Nothing is drawn for empty text, for a target narrower than one pixel, or when the text is
    // fully faded.
    if (text.isEmpty() || end.width <= 1f || visibility <= 0.001f) return
    // 按终点像素宽截断，放不下时以省略号结尾（二分查找最长前缀）
    val measurer = rememberTextMeasurer()
    // The truncation is cached per text, style and target width, so it is not redone on every
    // animation frame.
    val display = remember(text, style, end.width) {
        val budget = end.width.toInt()
        if (budget <= 0 || widthOf(measurer, style, text) <= budget) text else {
            var lo = 0; var hi = text.length
            while (lo < hi) {
                // Rounding mid up makes the loop advance when lo=mid. lo ends as the longest
                // prefix that fits together with the ellipsis, and it can be 0, which leaves "…"
                // alone.
                val mid = (lo + hi + 1) / 2
                if (widthOf(measurer, style, text.take(mid) + "…") <= budget) lo = mid else hi = mid - 1
            }
            text.take(lo) + "…"
        }
    }

    val left = lerp(start.left, end.left, p)
    val top = lerp(start.top, end.top, p)
    val w = lerp(start.width, end.width, p)
    // 原点钉在左上角，按宽度比例缩放；夹住防极端值
    val scale = (w / end.width).coerceIn(0.12f, 2.5f)

    Box(
        Modifier
            .offset { IntOffset(left.roundToInt(), top.roundToInt()) }
            .graphicsLayer { alpha = visibility },
    ) {
        Row(
            Modifier.graphicsLayer { transformOrigin = TransformOrigin(0f, 0f); scaleX = scale; scaleY = scale },
            verticalAlignment = Alignment.Top,
        ) {
            display.forEachIndexed { i, ch ->
                // 逐字错开出场：起点 i*stagger，最晚 0.55
                val start = (i * stagger).coerceAtMost(0.55f)
                // Example: i=10, stagger 0.022 and p=0.61 give start 0.22 and k=0.39/0.78=0.5. The
                // glyph's alpha is then 0.86 of the color's, and it sits 4.5px below its resting
                // place.
                val k = ((p - start) / (1f - start).coerceAtLeast(0.25f)).coerceIn(0f, 1f)
                // translationY 微下落→就位；alpha 从 72% 升到满
                val ca = color.copy(alpha = color.alpha * (0.72f + 0.28f * k))
                Text(
                    text = ch.toString(),
                    style = style,
                    color = ca,
                    modifier = Modifier.graphicsLayer { translationY = (1f - k) * 9f },
                )
            }
        }
    }
}

// ---- 缓动与插值 ----

internal fun smooth(x: Float) = x.coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }
/**
 * t is not clamped here; every caller passes an eased value that is already in [0,1].
 */
private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

/**
 * Measures on a single line, in pixels, for comparison against the integer part of end.width.
 */
private fun widthOf(measurer: TextMeasurer, style: TextStyle, v: String) = measurer.measure(AnnotatedString(v), style, maxLines = 1).size.width

/** 把根坐标里量得的 rect 换成叠加层自己的坐标 */
private fun Rect.shiftedBy(o: Offset) = Rect(left - o.x, top - o.y, right - o.x, bottom - o.y)
