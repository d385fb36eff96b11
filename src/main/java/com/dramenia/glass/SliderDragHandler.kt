/*
 * Installs the slider's drag handling as a pointer input handler: the bounds and the start slop
 * are computed once per pointer-input run, and each gesture is passed to sliderDragGesture along
 * with the shared states. The pill's left edge ranges from insetPx, the first tab, to the slot of
 * the last tab.
 */
package com.dramenia.glass

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class SliderDragHandler(
    private val itemWidthPx: Float,
    private val insetPx: Float,
    private val lastIndex: Int,
    private val density: Density,
    private val sliderWidthPx: Float,
    private val sliderHeightPx: Float,
    private val draggingState: MutableState<Boolean>,
    private val onSelect: (Int) -> Unit,
    private val fingerTargetState: MutableFloatState,
    private val sliderLeftPx: MutableFloatState,
    private val dragHighlight: MutableState<Int?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Without a positive item width there is no tab slot to snap to, so no gestures are
        // handled at all.
        if (itemWidthPx <= 0f) return
        val minLeft = insetPx
        // e.g. insetPx 8, itemWidthPx 100 and lastIndex 3 give maxLeft 308.
        val maxLeft = insetPx + itemWidthPx * lastIndex
        val slopPx = with(density) { SliderDragStartSlop.toPx() }
        // One state serves every gesture, and each press overwrites it before it is read.
        val startLeft = mutableFloatStateOf(0f)

        // awaitEachGesture runs the block again after every gesture ends, so an ignored or
        // cancelled press does not affect the next one.
        awaitEachGesture {
            sliderDragGesture(
                density = this@SliderDragHandler.density,
                sliderWidthPx = sliderWidthPx,
                insetPx = insetPx,
                sliderHeightPx = sliderHeightPx,
                startLeft = startLeft,
                draggingState = draggingState,
                onSelect = onSelect,
                fingerTargetState = fingerTargetState,
                itemWidthPx = itemWidthPx,
                lastIndex = lastIndex,
                slopPx = slopPx,
                minLeft = minLeft,
                maxLeft = maxLeft,
                sliderLeftPx = sliderLeftPx,
                dragHighlight = dragHighlight,
            )
        }
    }
}
