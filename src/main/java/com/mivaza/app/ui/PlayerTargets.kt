/*
 * Holds the player's target cover, title and artist geometry, styles, colors and text as Compose
 * snapshot state, so snapshotFlow readers such as awaitCoverRect see each new value.
 */
package com.mivaza.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

object PlayerTargets {
    /**
     * Stays null until set, which keeps awaitCoverRect suspended.
     */
    var cover by mutableStateOf<Rect?>(null)
    var titleRect by mutableStateOf<Rect?>(null)
    var titleStyle by mutableStateOf<TextStyle?>(null)
    /**
     * Color.Unspecified means no color has been assigned yet.
     */
    var titleColor by mutableStateOf(Color.Unspecified)
    var titleText by mutableStateOf("")
    var artistRect by mutableStateOf<Rect?>(null)
    var artistStyle by mutableStateOf<TextStyle?>(null)
    var artistColor by mutableStateOf(Color.Unspecified)
    var artistText by mutableStateOf("")
}
