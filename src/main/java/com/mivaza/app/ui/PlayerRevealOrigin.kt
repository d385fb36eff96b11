package com.mivaza.app.ui

import androidx.compose.ui.geometry.Rect

// Origin geometry of song-card elements (card, title, artist) for the player reveal.
object PlayerRevealOrigin {
    /**
     * These are plain maps, not snapshot state, so writing to them triggers no recomposition.
     */
    val cardBounds = mutableMapOf<String, Rect>()
    val cardTitle = mutableMapOf<String, Rect>()
    val cardArtist = mutableMapOf<String, Rect>()
}
