/*
 * Defines six spacing values in dp, rising from tight at 4 to page at 20.
 */
package com.dramenia.theme

import androidx.compose.ui.unit.dp

object LiquidSpacing {
    val tight = 4.dp
    val inline = 8.dp
    val leading = 13.dp
    val item = 14.dp
    val card = 16.dp
    val page = 20.dp
}
