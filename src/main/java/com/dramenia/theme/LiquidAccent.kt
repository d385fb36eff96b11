/*
 * Gathers two theme values defined elsewhere in this package under one object.
 */
package com.dramenia.theme

object LiquidAccent {
    val pressed = MiuixBluePressed
    val highlight = MiuixBlueHighlight
}
