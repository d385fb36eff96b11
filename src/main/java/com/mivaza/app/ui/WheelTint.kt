package com.mivaza.app.ui

import androidx.compose.ui.graphics.Color
import com.dramenia.glass.glassSurfaceTint

/**
 * Preset for glass tint: hue, level and saturation determine the color.
 * A null hue falls back to the default glass surface tint.
 */
internal data class WheelTint(
    val nameRes: Int, // string resource
    val hue: Float?,
    val level: Float, // brightness, clamped to 0.15–1.0
    val sat: Float = 0.62f
) {
    val color: Color
        get() {
            if (hue == null) return glassSurfaceTint
            // Alpha runs from 0.30 at L=1 to 0.555 at L=0.15; L=0.55 gives 0.435.
            val L = level.coerceIn(0.15f, 1f)
            // Value is fixed at 1 so only L sets brightness, and saturation is clamped to 0–1.
            val pure = Color.hsv(hue % 360f, sat.coerceIn(0f, 1f), 1f)
            // Higher L -> brighter and more transparent glass; L=0.15 → very dark glass.
            return Color(
                red = pure.red * L,
                green = pure.green * L,
                blue = pure.blue * L,
                alpha = 0.30f + (1f - L) * 0.30f
            )
        }
}
