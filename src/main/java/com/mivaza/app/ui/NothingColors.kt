package com.mivaza.app.ui

import androidx.compose.ui.graphics.Color

/** A resolved Nothing palette (dark or light). */
data class NothingColors(
    val background: Color,
    val panel: Color,
    val panelHigh: Color,
    val panelHighest: Color,
    val panelVariant: Color,
    val outline: Color,      // hairlines
    val divider: Color,      // softer separators
    val text: Color,
    val textHi: Color,
    val textMid: Color,
    val textLo: Color,
    val ink: Color,          // MD3 / Miuix primary
    val onInk: Color,        // content on the primary
)
