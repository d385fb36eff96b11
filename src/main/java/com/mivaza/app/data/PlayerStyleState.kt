package com.mivaza.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mivaza.app.ui.WheelTintState

/** The player's style (glass click wheel or wave) and the wheel's tint, kept in the settings. */
object PlayerStyleState {
    private const val KEY_STYLE = "playerStyle"
    private const val KEY_TINT = "wheelTint"
    private const val KEY_HUE = "wheelHue"
    private const val KEY_LEVEL = "wheelLevel"
    private const val KEY_SAT = "wheelSat"

    var style by mutableStateOf(PlayerStyle.WAVE)
        private set
    internal var tint by mutableStateOf(WheelTintState())
        private set

    private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Missing keys keep WheelTintState's defaults; a stored index outside the presets is the custom tint. */
    fun load(context: Context) {
        val p = prefs(context)
        val d = WheelTintState()
        style = PlayerStyle.fromId(p.getString(KEY_STYLE, null))
        tint = WheelTintState(
            p.getInt(KEY_TINT, d.index), p.getFloat(KEY_HUE, d.hue), p.getFloat(KEY_LEVEL, d.level), p.getFloat(KEY_SAT, d.sat),
        )
    }

    fun setStyle(context: Context, value: PlayerStyle) {
        style = value
        prefs(context).edit().putString(KEY_STYLE, value.id).apply()
    }

    internal fun setTint(context: Context, value: WheelTintState) {
        tint = value
        prefs(context).edit().putInt(KEY_TINT, value.index).putFloat(KEY_HUE, value.hue)
            .putFloat(KEY_LEVEL, value.level).putFloat(KEY_SAT, value.sat).apply()
    }
}
