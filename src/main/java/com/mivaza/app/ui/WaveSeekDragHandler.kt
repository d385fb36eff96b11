/*
 * Maps horizontal drag positions on a waveform bar to playback positions, publishing them through
 * the shared dragging and dragValue states, and seeks only when a drag finishes normally.
 */
package com.mivaza.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 波形进度条的拖动手势：拖动时更新 dragValue，松手后按 dragValue 跳转。 */
internal class WaveSeekDragHandler(
    private val duration: Long,
    private val dragging: MutableState<Boolean>,
    private val dragValue: MutableFloatState,
    private val onSeek: (Long) -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Position is x divided by width, times duration, then clamped: on a 300-px bar with
        // duration 200000, x=150 gives 100000 and x=-20 gives 0. A cancelled drag seeks nowhere
        // and leaves dragValue unchanged.
        detectDragGestures(
            onDragStart = { offset ->
                dragging.value = true
                dragValue.floatValue = (offset.x / size.width * duration).coerceIn(0f, duration.toFloat())
            },
            onDragEnd = {
                dragging.value = false
                onSeek(dragValue.floatValue.toLong())
            },
            onDragCancel = {
                dragging.value = false
            },
            onDrag = { change, _ ->
                change.consume()
                dragValue.floatValue = (change.position.x / size.width * duration).coerceIn(0f, duration.toFloat())
            }
        )
    }
}
