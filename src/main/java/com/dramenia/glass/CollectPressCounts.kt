/*
 * Feeds every interaction from one source into a PressCountCollector, which updates the shared
 * pressed counter.
 */
package com.dramenia.glass

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState

internal suspend fun collectPressCounts(
    src: MutableInteractionSource,
    pressedCount: MutableState<Int>,
) {
    src.interactions.collect(PressCountCollector(pressedCount))
}
