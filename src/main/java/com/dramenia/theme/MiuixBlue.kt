package com.dramenia.theme

import androidx.compose.ui.graphics.Color

/** Pressed and highlight tones of the MIUI blue 0xFF3482FF that [LiquidAccentColor.MiuBlue] seeds. */
val MiuixBluePressed = Color(0xFF2A68CC)
val MiuixBlueHighlight = Color(0x403482FF)
