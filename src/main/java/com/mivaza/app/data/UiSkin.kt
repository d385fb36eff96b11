/*
 * Lists the UI skins with a stored id and a label resource; a null or unknown id falls back to
 * NOTHING.
 */
package com.mivaza.app.data

import com.mivaza.app.R

enum class UiSkin(val id: String, val labelRes: Int) {
    NOTHING("nothing", R.string.skin_nothing),
    M3E("m3e", R.string.skin_m3e);

    companion object {
        fun fromId(v: String?): UiSkin = UiSkin.entries.firstOrNull { it.id == v } ?: NOTHING
    }
}
