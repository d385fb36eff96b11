// Stand-in for the Miuix theme library (top.yukonga.miuix.kmp), which no registry here serves.
// It holds only what this app calls: MiuixTheme(colors) { }, MiuixTheme.colorScheme (a colour
// scheme of 54 slots, named only where the app reads them) and MiuixTheme.textStyles.
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The colour slots, in the order callers pass them positionally to [copy]. */
data class Colors(
    val primary: Color = Color(0xFF3482FF),
    val slot2: Color = Color(0xFF808080),
    val slot3: Color = Color(0xFF808080),
    val slot4: Color = Color(0xFF808080),
    val error: Color = Color(0xFFE94634),
    val slot6: Color = Color(0xFF808080),
    val slot7: Color = Color(0xFF808080),
    val slot8: Color = Color(0xFF808080),
    val slot9: Color = Color(0xFF808080),
    val slot10: Color = Color(0xFF808080),
    val slot11: Color = Color(0xFF808080),
    val slot12: Color = Color(0xFF808080),
    val slot13: Color = Color(0xFF808080),
    val slot14: Color = Color(0xFF808080),
    val slot15: Color = Color(0xFF808080),
    val slot16: Color = Color(0xFF808080),
    val slot17: Color = Color(0xFF808080),
    val slot18: Color = Color(0xFF808080),
    val slot19: Color = Color(0xFF808080),
    val slot20: Color = Color(0xFF808080),
    val slot21: Color = Color(0xFF808080),
    val slot22: Color = Color(0xFF808080),
    val slot23: Color = Color(0xFF808080),
    val slot24: Color = Color(0xFF808080),
    val slot25: Color = Color(0xFF808080),
    val slot26: Color = Color(0xFF808080),
    val slot27: Color = Color(0xFF808080),
    val slot28: Color = Color(0xFF808080),
    val slot29: Color = Color(0xFF808080),
    val slot30: Color = Color(0xFF808080),
    val slot31: Color = Color(0xFF808080),
    val slot32: Color = Color(0xFF808080),
    val slot33: Color = Color(0xFF808080),
    val slot34: Color = Color(0xFF808080),
    val slot35: Color = Color(0xFF808080),
    val slot36: Color = Color(0xFF808080),
    val slot37: Color = Color(0xFF808080),
    val onSurfaceVariantSummary: Color = Color(0xFF8C8C8C),
    val slot39: Color = Color(0xFF808080),
    val slot40: Color = Color(0xFF808080),
    val slot41: Color = Color(0xFF808080),
    val slot42: Color = Color(0xFF808080),
    val slot43: Color = Color(0xFF808080),
    val slot44: Color = Color(0xFF808080),
    val slot45: Color = Color(0xFF808080),
    val slot46: Color = Color(0xFF808080),
    val slot47: Color = Color(0xFF808080),
    val slot48: Color = Color(0xFF808080),
    val slot49: Color = Color(0xFF808080),
    val slot50: Color = Color(0xFF808080),
    val slot51: Color = Color(0xFF808080),
    val slot52: Color = Color(0xFF808080),
    val slot53: Color = Color(0xFF808080),
    val slot54: Color = Color(0xFF808080),
)

data class TextStyles(
    val title4: TextStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
    val body2: TextStyle = TextStyle(fontSize = 14.sp),
    val footnote1: TextStyle = TextStyle(fontSize = 13.sp),
)

private val LocalColors = staticCompositionLocalOf { Colors() }
private val LocalTextStyles = staticCompositionLocalOf { TextStyles() }

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = LocalTextStyles.current
}

/**
 * Only colours are provided here: this stub takes no text styles, so MiuixTheme.textStyles always
 * gives the TextStyles defaults, whereas Miuix's MiuixTheme also takes textStyles and provides
 * them.
 */
@Composable
fun MiuixTheme(colors: Colors = MiuixTheme.colorScheme, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalColors provides colors, content = content)
}
