/*
 * Handles a single press on the slider pill: presses outside the pill's slop-widened bounds are
 * ignored, and horizontal movement of slopPx or more turns the press into a drag. During the drag
 * it updates fingerTargetState, dragHighlight and draggingState; on release it clears those flags
 * and reports the nearest tab through onSelect.
 */
package com.dramenia.glass

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.sliderDragGesture(
    density: Density,
    sliderWidthPx: Float,
    insetPx: Float,
    sliderHeightPx: Float,
    startLeft: MutableFloatState,
    draggingState: MutableState<Boolean>,
    onSelect: (Int) -> Unit,
    fingerTargetState: MutableFloatState,
    itemWidthPx: Float,
    lastIndex: Int,
    slopPx: Float,
    minLeft: Float,
    maxLeft: Float,
    sliderLeftPx: MutableFloatState,
    dragHighlight: MutableState<Int?>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val pid = down.id
    val startX = down.position.x
    val hitSlopPx = with(density) { SliderHitSlop.toPx() }
    // The hit box is the pill widened by hitSlopPx on all four sides; e.g. left 16, width 100 and
    // slop 8 accept x from 8 to 124.
    val startInPillHit =
        down.position.x >= sliderLeftPx.floatValue - hitSlopPx &&
            down.position.x <= sliderLeftPx.floatValue + sliderWidthPx + hitSlopPx &&
            down.position.y >= insetPx - hitSlopPx &&
            down.position.y <= insetPx + sliderHeightPx + hitSlopPx
    if (!startInPillHit) return
    startLeft.floatValue = sliderLeftPx.floatValue
    var dragging = false
    var event = awaitPointerEvent()
    while (true) {
        // Losing the tracked pointer ends the loop like a release, so a drag that has started
        // still commits.
        val change = event.changes.firstOrNull {
            it.id == pid
        } ?: break
        if (!change.pressed) break
        if (change.isConsumed) {
            // Someone else took the pointer: cancel without selecting.
            if (dragging) {
                draggingState.value = false
                dragHighlight.value = null
            }
            return
        }
        val dx = change.position.x - startX
        // Once dragging, every move counts, even one back inside the slop; before that, a tap or
        // small jitter never selects.
        if (dragging || abs(dx) >= slopPx) {
            if (!dragging) {
                dragging = true
                draggingState.value = true
                dragHighlight.value = nearestIndexOf(
                    startLeft.floatValue,
                    insetPx,
                    itemWidthPx,
                    lastIndex,
                )
            }
            // Consuming marks the move as handled, so other gesture handlers on the same pointer
            // can tell it was taken.
            change.consume()
            // e.g. startLeft 116 and dx -150 give -34, which is clamped up to minLeft.
            val proposed = (startLeft.floatValue + dx).coerceIn(minLeft, maxLeft)
            fingerTargetState.floatValue = proposed
            // Track the tab nearest to the pill's current position.
            val nearest = nearestIndexOf(proposed, insetPx, itemWidthPx, lastIndex)
            if (dragHighlight.value != nearest) {
                dragHighlight.value = nearest
            }
        }
        event = awaitPointerEvent()
    }
    if (dragging) {
        draggingState.value = false
        dragHighlight.value = null
        // Pointer released or gone: commit the nearest tab.
        onSelect(nearestIndexOf(fingerTargetState.floatValue, insetPx, itemWidthPx, lastIndex))
    }
}
