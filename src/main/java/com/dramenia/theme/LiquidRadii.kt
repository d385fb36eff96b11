/*
 * Defines four radius sizes in dp, rising from small at 12 to extraLarge at 32.
 */
package com.dramenia.theme

import androidx.compose.ui.unit.dp

object LiquidRadii {
    val small = 12.dp
    val medium = 16.dp
    val large = 24.dp
    val extraLarge = 32.dp
}
