/*
 * Takes each reveal progress value and writes it, with backdrop and text fades derived from it,
 * into PlayerRevealProgress.
 */
package com.mivaza.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerRevealCollector(
    private val visibleNow: State<Boolean>,
) : FlowCollector<Float> {
    override suspend fun emit(progress: Float) {
        PlayerRevealProgress.value = progress
        // The backdrop fade runs over progress 0.55 to 0.95, so 0.75 passes 0.5 to smooth.
        PlayerRevealProgress.backdropAlpha = smooth((progress - 0.55f) / 0.40f)
        // The text fades only over the final 0.12 of progress, and is held at 0 while visibleNow
        // is false.
        PlayerRevealProgress.textAlpha = if (visibleNow.value) {
            smooth((progress - 0.88f) / 0.12f)
        } else 0f
    }
}
