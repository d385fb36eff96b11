/*
 * Tracks how many presses are held: each Press adds one, each Release or Cancel removes one, and
 * other interactions are ignored.
 */
package com.dramenia.glass

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PressCountCollector(
    private val pressedCount: MutableState<Int>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is PressInteraction.Press ->
                pressedCount.value = pressedCount.value + 1
            is PressInteraction.Release,
            is PressInteraction.Cancel,
                ->
                pressedCount.value =
                    (pressedCount.value - 1).coerceAtLeast(0)
        }
    }
}
