/*
 * Suspends until PlayerTargets.cover is non-null, then returns that rect.
 */
package com.mivaza.app.ui

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.flow.first

suspend fun awaitCoverRect(): Rect? = snapshotFlow { PlayerTargets.cover }.first { isRectPresent(it) }
