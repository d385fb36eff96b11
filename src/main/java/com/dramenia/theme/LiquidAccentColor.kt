/*
 * Lists the accent choices, each with a display label and an optional ARGB seed color; unknown ids
 * resolve to Dynamic.
 */
package com.dramenia.theme

import androidx.compose.ui.graphics.Color

enum class LiquidAccentColor(val label: String, private val seed: Long?) {
    Dynamic("跟随壁纸", null),
    MiuBlue("MIUI 蓝", 0xFF3482FF),
    Blue("蓝", 0xFF415F91),
    Violet("紫", 0xFF6750A4),
    Green("绿", 0xFF356A35),
    Orange("橙", 0xFF8B4F23),
    Red("信号红", 0xFFD71921),
    Cyan("青", 0xFF00696D),
    Amber("琥珀", 0xFF8B5000),
    Rose("玫红", 0xFF9C4146),
    Lime("青柠", 0xFF4F6A00);

    /**
     * Dynamic has no seed, so it yields null.
     */
    fun seedColor(): Color? = seed?.let(::Color)

    companion object {
        val default: LiquidAccentColor = Dynamic

        // Compares against enum names exactly, so a null or unmatched id returns default.
        fun fromId(id: String?): LiquidAccentColor =
            entries.firstOrNull { it.name == id } ?: default
    }
}
