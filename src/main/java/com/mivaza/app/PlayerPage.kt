package com.mivaza.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun PlayerPage(state: MainState) {
    Box(Modifier.fillMaxSize())
}
