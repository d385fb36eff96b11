/*
 * Builds the Appearance section of Settings as a column of choice rows, each opening a dropdown
 * menu. A pick calls a setter on UiSettings, LanguagePref or PlayerStyleState right away, and the
 * rows recompose from those objects' current values. Sliders for hue, level and saturation appear
 * only while the wheel tint is the custom one. SettingsChoice, Swatch and TintSlider are the row
 * pieces that this section and the glass player's menu share.
 */
package com.mivaza.app

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivaza.app.data.AccentOptions
import com.mivaza.app.data.LanguagePref
import com.mivaza.app.data.PlayerStyle
import com.mivaza.app.data.PlayerStyleState
import com.mivaza.app.data.UiMode
import com.mivaza.app.data.UiSettings
import com.mivaza.app.data.UiSkin
import com.mivaza.app.ui.WheelGlassTints
import java.util.Locale
import kotlin.math.roundToInt

/** Settings: skin, mode, accent, language, player style and the wheel's tint; each applies at once. */
@Composable
internal fun AppearanceSettings() {
    val context = LocalContext.current
    SettingsHeader(stringResource(R.string.appearance_title))
    // Options follow the entries' declaration order, so the picked index maps straight back to
    // UiSkin.entries[it]. The mode row below does the same with UiMode.
    SettingsChoice(stringResource(R.string.appearance_skin), stringResource(UiSettings.skin.labelRes),
        UiSkin.entries.map { stringResource(it.labelRes) }) { UiSettings.setSkin(context, UiSkin.entries[it]) }
    SettingsChoice(stringResource(R.string.appearance_mode), stringResource(UiSettings.mode.labelRes),
        UiMode.entries.map { stringResource(it.labelRes) }) { UiSettings.setMode(context, UiMode.entries[it]) }
    // The current accent must be one of AccentOptions, because first throws when nothing matches.
    val accent = AccentOptions.first { it.value == UiSettings.accent }
    // The current accent and every option get a colour swatch, taken from each option's preview.
    SettingsChoice(stringResource(R.string.appearance_accent), stringResource(accent.labelRes),
        AccentOptions.map { stringResource(it.labelRes) }, accent.preview, { AccentOptions[it].preview },
    ) { UiSettings.setAccent(context, AccentOptions[it].value) }
    // The system's language first, then each of xml/locales_config named in its own language.
    val tags = remember { listOf("") + LanguagePref.tags(context) }
    // The empty tag shows the system label. Other tags show their own name in their own language,
    // so "de" is listed as "Deutsch".
    val names = tags.map { if (it.isEmpty()) stringResource(R.string.ui_mode_system) else Locale.forLanguageTag(it).let { l -> l.getDisplayName(l) } }
    // The current tag must be in tags; indexOf would return −1 otherwise and the lookup would
    // throw.
    SettingsChoice(stringResource(R.string.settings_language), names[tags.indexOf(LanguagePref.current)], names) {
        // This cast requires the composition to be hosted directly in an Activity.
        LanguagePref.set(context as Activity, tags[it])
    }
    SettingsChoice(stringResource(R.string.settings_player_style), stringResource(PlayerStyleState.style.labelRes),
        PlayerStyle.entries.map { stringResource(it.labelRes) }) { PlayerStyleState.setStyle(context, PlayerStyle.entries[it]) }
    val tint = PlayerStyleState.tint
    // The presets, then the custom tint, which is any index past them.
    SettingsChoice(stringResource(R.string.settings_wheel_tint), stringResource(tint.labelRes),
        WheelGlassTints.map { stringResource(it.nameRes) } + stringResource(R.string.wheel_tint_custom), tint.color,
        { tint.copy(index = it).color },
    ) { PlayerStyleState.setTint(context, tint.copy(index = it)) }
    // Any index outside the presets means custom. With 5 presets, index 5 shows the sliders.
    if (tint.index !in WheelGlassTints.indices) {
        // Every slider step writes the tint at once. Level runs from 0.15 to 1 and is shown as a
        // percent, so 0.42 reads 42.
        TintSlider(stringResource(R.string.settings_hue, tint.hue.roundToInt()), tint.hue, 0f..360f) { PlayerStyleState.setTint(context, tint.copy(hue = it)) }
        TintSlider(stringResource(R.string.set_tint_detail, (tint.level * 100).roundToInt()), tint.level, 0.15f..1f) { PlayerStyleState.setTint(context, tint.copy(level = it)) }
        TintSlider(stringResource(R.string.settings_saturation, (tint.sat * 100).roundToInt()), tint.sat, 0f..1f) { PlayerStyleState.setTint(context, tint.copy(sat = it)) }
    }
}

/** A Settings row showing the [current] choice; tapping it opens a menu of [options]. */
@Composable
internal fun SettingsChoice(
    title: String,
    current: String,
    options: List<String>,
    swatch: Color? = null,
    swatchOf: (Int) -> Color? = { null },
    onPick: (Int) -> Unit,
) {
    // Each row keeps its own open flag, so only one menu opens per tap.
    var open by remember { mutableStateOf(false) }
    // The menu sits in the row's content slot so it anchors to that row.
    SettingsRow(title, current, onClick = { open = true }) {
        swatch?.let { Swatch(it) }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            options.forEachIndexed { i, label ->
                DropdownMenuItem(
                    text = { Text(label) },
                    leadingIcon = swatchOf(i)?.let { { Swatch(it) } },
                    onClick = { open = false; onPick(i) },
                )
            }
        }
    }
}

/**
 * A 20 dp filled circle of the given colour, used in rows and menu items.
 */
@Composable
internal fun Swatch(color: Color) = Box(Modifier.size(20.dp).background(color, CircleShape))

/**
 * Shows the label as its own row, then a slider over range. onChange fires on every drag step.
 */
@Composable
private fun TintSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    SettingsRow(label)
    Slider(value, onChange, valueRange = range)
}
