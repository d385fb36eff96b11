/*
 * Defines the accent colours offered for the theme, each pairing a LiquidAccentColor value with a
 * label resource and a swatch colour.
 */
package com.mivaza.app.data

import androidx.compose.ui.graphics.Color
import com.dramenia.theme.LiquidAccentColor
import com.mivaza.app.R

/**
 * The Dynamic entry is the only one flagged isDynamic and carries a neutral grey swatch. Every
 * other entry has a fixed colour written as an ARGB hex literal with full alpha.
 */
val AccentOptions: List<AccentOption> = listOf(
    AccentOption(LiquidAccentColor.Dynamic, R.string.accent_dynamic, Color(0xFF8A8A8A), isDynamic = true),
    AccentOption(LiquidAccentColor.MiuBlue, R.string.accent_miublue, Color(0xFF3482FF)),
    AccentOption(LiquidAccentColor.Blue, R.string.accent_blue, Color(0xFF415F91)),
    AccentOption(LiquidAccentColor.Violet, R.string.accent_violet, Color(0xFF6750A4)),
    AccentOption(LiquidAccentColor.Green, R.string.accent_green, Color(0xFF356A35)),
    AccentOption(LiquidAccentColor.Orange, R.string.accent_orange, Color(0xFF8B4F23)),
    AccentOption(LiquidAccentColor.Red, R.string.accent_red, Color(0xFFD71921)),
    AccentOption(LiquidAccentColor.Cyan, R.string.accent_cyan, Color(0xFF00696D)),
    AccentOption(LiquidAccentColor.Amber, R.string.accent_amber, Color(0xFF8B5000)),
    AccentOption(LiquidAccentColor.Rose, R.string.accent_rose, Color(0xFF9C4146)),
    AccentOption(LiquidAccentColor.Lime, R.string.accent_lime, Color(0xFF4F6A00)),
)
