/*
 * Returns true for any non-null rect, whatever its size; awaitCoverRect filters with it.
 */
package com.mivaza.app.ui

import androidx.compose.ui.geometry.Rect

fun isRectPresent(rect: Rect?): Boolean = rect != null
