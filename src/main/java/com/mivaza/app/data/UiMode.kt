/*
 * Lists the light and dark choices with a stored id and a label resource; a null or unknown id
 * falls back to DARK.
 */
package com.mivaza.app.data

import com.mivaza.app.R

enum class UiMode(val id: String, val labelRes: Int) {
    SYSTEM("system", R.string.ui_mode_system),
    LIGHT("light", R.string.ui_mode_light),
    DARK("dark", R.string.ui_mode_dark);

    companion object {
        fun fromId(v: String?): UiMode = UiMode.entries.firstOrNull { it.id == v } ?: DARK
    }
}
