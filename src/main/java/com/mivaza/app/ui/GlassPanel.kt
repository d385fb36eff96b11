package com.mivaza.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import com.dramenia.glass.liquidGlass
import com.kyant.backdrop.backdrops.LayerBackdrop

/** A glass card over [backdrop]: blurred by [blurRadius], its rim bent over [lensHeight]. */
@Composable
fun GlassPanel(
    backdrop: LayerBackdrop,
    shape: Shape,
    modifier: Modifier,
    blurRadius: Dp,
    lensHeight: Dp,
    content: @Composable () -> Unit,
) {
    Box(modifier.liquidGlass(backdrop, shape, refraction = lensHeight, curve = lensHeight, blurRadius = blurRadius)) {
        content()
    }
}
