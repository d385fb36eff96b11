/*
 * Starts one child coroutine per interaction source, all writing to the same pressedCount.
 */
package com.dramenia.glass

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchPressCounters(
    interactionSources: List<MutableInteractionSource>,
    pressedCount: MutableState<Int>,
) {
    interactionSources.forEach { src ->
        launch {
            collectPressCounts(src, pressedCount)
        }
    }
}
