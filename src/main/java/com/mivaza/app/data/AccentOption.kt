/*
 * Describes one selectable accent color choice for display; isDynamic stays false unless set.
 */
package com.mivaza.app.data

import androidx.compose.ui.graphics.Color
import com.dramenia.theme.LiquidAccentColor

data class AccentOption(
    val value: LiquidAccentColor,
    val labelRes: Int,
    val preview: Color,
    val isDynamic: Boolean = false,
)
