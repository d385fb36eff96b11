package com.mivaza.app.data

import com.mivaza.app.R

enum class PlayerStyle(val id: String, val labelRes: Int) {
    GLASS("glass", R.string.player_style_glass),
    WAVE("wave", R.string.player_style_wave);

    companion object {
        /**
         * A null or unknown id falls back to WAVE, the style PlayerStyleState starts with.
         */
        fun fromId(v: String?): PlayerStyle = PlayerStyle.entries.firstOrNull { it.id == v } ?: WAVE
    }
}
