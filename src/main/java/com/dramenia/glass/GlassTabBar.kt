/*
 * Draws a 64 dp rounded glass bar with a tinted pill under one tab slot and a row of equal tab
 * slots on top of it. The pill's left edge animates toward the selected slot, or toward the finger
 * target that SliderDragHandler writes while a drag runs. That animated value is copied into
 * sliderLeftPx, which the same handler receives. Taps reach each slot's clickable and drags reach
 * the row's pointerInput, and both report an index through onSelect. The pill settles on a new
 * slot only once the caller passes that index back as selected.
 */
package com.dramenia.glass

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dramenia.theme.LiquidAccent
import com.kyant.backdrop.Backdrop
import kotlin.math.roundToInt

/**
 * Bottom tab bar of liquid glass: [count] tabs, a pill behind the [selected] one. Tapping a tab or
 * dragging the pill onto one calls [onSelect]; while a tab is held the pill takes its pressed look.
 */
@Composable
fun GlassTabBar(
    backdrop: Backdrop,
    count: Int,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tab: @Composable (index: Int, active: Boolean) -> Unit,
) {
    // One shape serves both the glass surface and the pill, so the pill's corners follow the
    // bar's.
    val shape = RoundedCornerShape(32.dp)
    BoxWithConstraints(modifier.fillMaxWidth().height(64.dp).liquidGlass(backdrop, shape)) {
        val density = LocalDensity.current
        val insetPx = with(density) { 4.dp.toPx() }
        // Slots share the bar's width minus an inset on each side. At density 2.5, a 1000 px bar
        // with 4 tabs gives (1000 − 2 × 10) / 4 = 245 px per slot.
        val itemWidthPx = (constraints.maxWidth - 2 * insetPx) / count
        // At the same density the 64 dp bar is 160 px tall, so the pill is 160 − 20 = 140 px tall.
        val sliderHeightPx = constraints.maxHeight - 2 * insetPx
        val dragging = remember { mutableStateOf(false) }
        val fingerTarget = remember { mutableFloatStateOf(0f) }
        // While a drag runs this holds the tab to show as active; otherwise it is null and
        // selected is used.
        val dragHighlight = remember { mutableStateOf<Int?>(null) }
        val sliderLeftPx = remember { mutableFloatStateOf(insetPx) }
        // The target is the finger position while dragging, and otherwise the selected slot:
        // selected 2 gives 10 + 2 × 245 = 500 px. When the target changes, the pill animates there
        // instead of jumping.
        val left by animateFloatAsState(
            if (dragging.value) fingerTarget.floatValue else insetPx + selected * itemWidthPx,
            label = "pill",
        )
        // The drag handler hit-tests the pill where it is drawn, mid-animation too.
        LaunchedEffect(Unit) { snapshotFlow { left }.collect { sliderLeftPx.floatValue = it } }
        // There is one interaction source per tab, and the list is rebuilt when count changes. The
        // LaunchedEffect below is keyed on the list, so it restarts with the new sources.
        val sources = remember(count) { List(count) { MutableInteractionSource() } }
        val pressedCount = remember { mutableStateOf(0) }
        LaunchedEffect(sources) { launchPressCounters(sources, pressedCount) }
        // The pill swells and darkens while pressedCount is above zero or a drag is running.
        val pressed = pressedCount.value > 0 || dragging.value
        // The pill is placed before the Row so it is drawn under the tab contents. Its offset is
        // read inside the lambda, at placement.
        Box(
            Modifier
                .offset { IntOffset(left.roundToInt(), insetPx.roundToInt()) }
                .size(with(density) { itemWidthPx.toDp() }, with(density) { sliderHeightPx.toDp() })
                .scale(if (pressed) 1.06f else 1f)
                .background(if (pressed) LiquidAccent.pressed.copy(alpha = 0.45f) else LiquidAccent.highlight, shape),
        )
        // The handler is rebuilt when slot width, inset or count change. It is given the last
        // index, count − 1, and the shared dragging, fingerTarget, sliderLeftPx and dragHighlight
        // states.
        Row(
            Modifier.fillMaxSize().pointerInput(itemWidthPx, insetPx, count, block = SliderDragHandler(
                itemWidthPx, insetPx, count - 1, density, itemWidthPx, sliderHeightPx,
                dragging, onSelect, fingerTarget, sliderLeftPx, dragHighlight,
            )),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (i in 0 until count) {
                // The click shows no ripple, so the pill is the only press feedback. The press
                // still goes through sources[i], which is how it reaches the pill.
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .clickable(interactionSource = sources[i], indication = null) { onSelect(i) },
                    contentAlignment = Alignment.Center,
                ) { tab(i, (dragHighlight.value ?: selected) == i) }
            }
        }
    }
}
