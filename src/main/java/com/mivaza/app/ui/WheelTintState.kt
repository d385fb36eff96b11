package com.mivaza.app.ui

import androidx.compose.ui.graphics.Color
import com.mivaza.app.R

/**
 * State of glass wheel tint: a preset index into [WheelGlassTints], or a custom
 * hue/level/sat used when the index is outside the list.
 */
internal data class WheelTintState(
    val index: Int = 0,
    val hue: Float = 215f,
    val level: Float = 0.55f, // default tint intensity
    val sat: Float = 0.62f
) {
    /**
     * Any index outside the list, including a negative one, selects the custom hue, level and sat.
     */
    val color: Color
        get() = if (index in WheelGlassTints.indices) WheelGlassTints[index].color
        else WheelTint(R.string.wheel_tint_custom, hue, level, sat).color
    /**
     * Uses the same index test as color, so the label and color always agree.
     */
    val labelRes: Int
        get() = if (index in WheelGlassTints.indices) WheelGlassTints[index].nameRes
        else R.string.wheel_tint_custom
}
