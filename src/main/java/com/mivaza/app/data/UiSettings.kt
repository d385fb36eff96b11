/*
 * Keeps skin, mode and accent as Compose state, so UI that reads them recomposes on change, and
 * saves them in the private "settings" SharedPreferences. load replaces the defaults with stored
 * values. Each setter updates state first and then writes in the background through apply.
 */
package com.mivaza.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dramenia.theme.LiquidAccentColor

object UiSettings {
    private const val KEY_SKIN = "uiSkin"
    private const val KEY_MODE = "uiMode"
    private const val KEY_ACCENT = "uiAccent"

    /**
     * These defaults stay in effect until load runs.
     */
    var skin by mutableStateOf(UiSkin.NOTHING)
        private set
    var mode by mutableStateOf(UiMode.DARK)
        private set
    var accent by mutableStateOf(LiquidAccentColor.Dynamic)
        private set

    private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun load(context: Context) {
        val p = prefs(context)
        // A missing key yields null, which each fromId maps to its fallback.
        skin = UiSkin.fromId(p.getString(KEY_SKIN, null))
        mode = UiMode.fromId(p.getString(KEY_MODE, null))
        accent = LiquidAccentColor.fromId(p.getString(KEY_ACCENT, null))
    }

    fun setSkin(context: Context, value: UiSkin) {
        skin = value
        prefs(context).edit().putString(KEY_SKIN, value.id).apply()
    }

    fun setMode(context: Context, value: UiMode) {
        mode = value
        prefs(context).edit().putString(KEY_MODE, value.id).apply()
    }

    fun setAccent(context: Context, value: LiquidAccentColor) {
        accent = value
        // Accent is stored by its enum name, while skin and mode store their id field.
        prefs(context).edit().putString(KEY_ACCENT, value.name).apply()
    }
}
