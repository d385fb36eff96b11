package com.dramenia.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy

/** The neutral tint laid over every glass surface that has no colour of its own. */
val glassSurfaceTint = Color(0x33FFFFFF)

/** Liquid glass: the backdrop behind [shape], blurred and bent at its edges, under a [ringTint] film. */
fun Modifier.liquidGlass(
    backdrop: Backdrop,
    shape: Shape,
    ringTint: Color = glassSurfaceTint,
    refraction: Dp = 12.dp,
    curve: Dp = 16.dp,
    blurRadius: Dp = 6.dp,
): Modifier = drawBackdrop(
    backdrop = backdrop,
    shape = { shape },
    effects = {
        vibrancy()
        blur(blurRadius.toPx())
        lens(curve.toPx(), refraction.toPx())
    },
    onDrawSurface = { drawRect(ringTint) },
)
