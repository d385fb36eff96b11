package com.mivaza.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Beside the [PlayerReveal] composable: whether the player is collapsing back into its card. */
object PlayerReveal {
    var collapsing by mutableStateOf(false)
        private set

    fun markCollapsing(value: Boolean) {
        collapsing = value
    }
}
