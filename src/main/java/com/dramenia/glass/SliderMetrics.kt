package com.dramenia.glass

import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** How far outside the pill a press still grabs it. */
val SliderHitSlop = 8.dp

/** How far the finger must move before a press on the pill becomes a drag. */
val SliderDragStartSlop = 6.dp

/** The tab whose slot (insetPx + i * itemWidthPx) lies nearest [left], clamped to 0..lastIndex. */
internal fun nearestIndexOf(left: Float, insetPx: Float, itemWidthPx: Float, lastIndex: Int): Int =
    ((left - insetPx) / itemWidthPx).roundToInt().coerceIn(0, lastIndex)
