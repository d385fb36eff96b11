package com.mivaza.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Dark palette. textHi, textMid and textLo step down in contrast against background (A6, 80, 5A
 * grey), and ink equals text, so the primary reads as plain text colour.
 */
val NothingDark = NothingColors(
    background = Color(0xFF000000),
    panel = Color(0xFF121212),
    panelHigh = Color(0xFF1A1A1A),
    panelHighest = Color(0xFF222222),
    panelVariant = Color(0xFF0C0C0C),
    outline = Color(0xFF2E2E2E),
    divider = Color(0xFF242424),
    text = Color(0xFFF2F2F2),
    textHi = Color(0xFFA6A6A6),
    textMid = Color(0xFF808080),
    textLo = Color(0xFF5A5A5A),
    ink = Color(0xFFF2F2F2),
    onInk = Color(0xFF000000),
)

/**
 * Light palette with the same contrast order as dark: textHi 55, textMid 6E, textLo 9A all move
 * toward the F5 background.
 */
val NothingLight = NothingColors(
    background = Color(0xFFF5F5F5),
    panel = Color(0xFFFFFFFF),
    panelHigh = Color(0xFFEFEFEF),
    panelHighest = Color(0xFFE6E6E6),
    panelVariant = Color(0xFFFAFAFA),
    outline = Color(0xFFD6D6D6),
    divider = Color(0xFFE4E4E4),
    text = Color(0xFF101010),
    textHi = Color(0xFF555555),
    textMid = Color(0xFF6E6E6E),
    textLo = Color(0xFF9A9A9A),
    ink = Color(0xFF101010),
    onInk = Color(0xFFFFFFFF),
)

/** The Nothing signal red — used on error slots and accents only. */
val SignalRed = Color(0xFFE1191F)
val SignalRedHi = Color(0xFFFF4B48) // on-error-container text in the dark theme

/**
 * Applies the Nothing monochrome palette to both the Miuix and the
 * Material 3 color schemes; signal red is kept for the error slots and
 * a few accents.
 */
@Composable
fun NothingSkin(dark: Boolean, content: @Composable () -> Unit) {
    val p = if (dark) NothingDark else NothingLight
    // The copy arguments are positional, so any change in the Miuix slot order shifts later
    // colours into the wrong slots without a type error.
    val base = MiuixTheme.colorScheme
    // Every Miuix color slot, given in declaration order.
    val miuix = base.copy(
        p.ink, p.onInk, p.textHi, p.onInk,
        SignalRed, Color.White,
        if (dark) Color(0xFF3A0A0C) else Color(0xFFFFDAD8),
        if (dark) SignalRedHi else Color(0xFF8A1114),
        p.textLo, p.textHi, p.panelHighest, p.textMid, p.outline,
        p.panelHigh, p.text,
        p.text, p.background, p.textHi, p.background,
        p.panelHighest, p.textMid, p.outline, p.textMid,
        p.panel, p.text, p.panelHigh, p.textHi,
        p.panelHigh, p.textHi, p.panel,
        p.background, p.text, p.textHi,
        p.background, p.text, p.panelVariant, p.textHi, p.textMid, p.textHi, p.textLo,
        p.panel, p.text, p.textHi, p.panelHigh, p.text, p.panelHighest, p.text,
        p.outline, p.divider, Color(0xB3000000),
        SignalRed, Color.White, p.outline,
    )
    // Material slots not set below keep the enclosing Material scheme's values. The error
    // container colours here repeat the Miuix ones and must be changed in both places.
    MiuixTheme(colors = miuix) {
        // Material 3 too, so MD3 widgets outside the Miuix family
        // use the same palette.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(
            primary = p.ink,
            onPrimary = p.onInk,
            primaryContainer = p.panelHigh,
            onPrimaryContainer = p.text,
            secondary = p.text,
            onSecondary = p.background,
            secondaryContainer = p.panel,
            onSecondaryContainer = p.text,
            tertiary = p.textHi,
            onTertiary = p.background,
            background = p.background,
            onBackground = p.text,
            surface = p.background,
            onSurface = p.text,
            surfaceVariant = p.panelVariant,
            onSurfaceVariant = p.textHi,
            surfaceTint = SignalRed,
            error = SignalRed,
            onError = Color.White,
            errorContainer = if (dark) Color(0xFF3A0A0C) else Color(0xFFFFDAD8),
            onErrorContainer = if (dark) SignalRedHi else Color(0xFF8A1114),
            outline = p.outline,
            outlineVariant = p.divider,
            // Overlays, sheets and dialogs draw on MD3 surfaceContainer*,
            // not on surface.
            surfaceContainer = p.panel,
            surfaceContainerHigh = p.panelHigh,
            surfaceContainerHighest = p.panelHighest,
        ), content = content)
    }
}
