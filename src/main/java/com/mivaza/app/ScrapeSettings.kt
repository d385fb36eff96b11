package com.mivaza.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.mivaza.app.data.Scraper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Settings: the scrape switches, scrape now with its progress and stop, the NetEase cookie, and the cover resets. */
@Composable
internal fun ScrapeSettings(state: MainState) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    val progress by Scraper.progress.collectAsState()
    @Composable
    fun Toggle(title: Int, subtitle: String?, value: MutableState<Boolean>, key: String) =
        SettingsSwitch(stringResource(title), value.value, subtitle) {
            value.value = it
            prefs.edit().putBoolean(key, it).apply()
        }
    SettingsHeader(stringResource(R.string.settings_scrape))
    Toggle(R.string.settings_scrape_cover, null, state.scrapeCover, "scrapeCover")
    Toggle(R.string.settings_scrape_lyrics, null, state.scrapeLyrics, "scrapeLyrics")
    Toggle(R.string.settings_netease, stringResource(R.string.set_netease_note), state.neteaseSource, "neteaseSource")
    SettingsRow(stringResource(R.string.settings_scrape_now), stringResource(R.string.set_scrape_note), onClick = {
        state.scope.launch(Dispatchers.Main) { scrapeSongs(context, state.songs, state.scrapeCover, state.scrapeLyrics, state.neteaseSource) }
    })
    progress?.let { p ->
        SettingsRow(stringResource(R.string.settings_scraping, p.done, p.total), p.message)
        if (p.running) SettingsRow(stringResource(R.string.settings_scrape_stop), onClick = { Scraper.stop() })
    }
    // Each edit cancels the save before it, so only the value left standing for saveNeteaseCookie's pause is written.
    var cookie by remember { mutableStateOf(prefs.getString("neteaseCookie", "").orEmpty()) }
    var saving by remember { mutableStateOf<Job?>(null) }
    OutlinedTextField(
        cookie, { value ->
            cookie = value
            saving?.cancel()
            saving = state.scope.launch(Dispatchers.Main) { saveNeteaseCookie(prefs, value) }
        }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(stringResource(R.string.settings_netease_cookie)) },
        supportingText = { Text(stringResource(R.string.settings_netease_cookie_sub)) },
    )
    SettingsRow(stringResource(R.string.settings_restore_covers), stringResource(R.string.set_restore_covers_sub), onClick = {
        state.scope.launch(Dispatchers.Main) { restoreCovers(context, state.songs) }
    })
    SettingsRow(stringResource(R.string.settings_clear_scraped), stringResource(R.string.set_clear_scraped_sub), onClick = {
        state.scope.launch(Dispatchers.Main) { clearScrapedCovers(context, state.songs, state.neteaseSource) }
    })
}

/** Settings: export a backup zip to a created document, restore one from an opened document. */
@Composable
internal fun BackupSettings(state: MainState) {
    val context = LocalContext.current
    val export = rememberBackupExport(state)
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) state.scope.launch(Dispatchers.Main) { restoreBackup(context, uri) }
    }
    SettingsRow(stringResource(R.string.settings_backup_export), onClick = export)
    SettingsRow(stringResource(R.string.settings_backup_restore), onClick = { restore.launch(arrayOf("application/zip", "application/octet-stream")) })
}

/** Exports a backup zip to a document the user creates, named after the time (Settings and the wheel menu). */
@Composable
internal fun rememberBackupExport(state: MainState): () -> Unit {
    val context = LocalContext.current
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) state.scope.launch(Dispatchers.Main) { createBackupAndReport(context, uri) }
    }
    return { export.launch("LocalMusic-" + SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date()) + ".zip") }
}
