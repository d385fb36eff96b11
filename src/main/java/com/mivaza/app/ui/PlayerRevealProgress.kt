package com.mivaza.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

object PlayerRevealProgress {
    var value by mutableFloatStateOf(0f)

    // Separate fades for the backdrop and the text during the reveal.
    var backdropAlpha by mutableFloatStateOf(0f) // background backdrop
    /**
     * Starts at 1, unlike the others, so text shows before any progress is emitted.
     */
    var textAlpha by mutableFloatStateOf(1f) // title/artist text
}
