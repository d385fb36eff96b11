/*
 * Builds the audio part of Settings: a row showing the diagnostics' output description, and a
 * switch for the PC speaker server. Both values are collected from the objects' status flows.
 * Toggling the switch starts or stops the server on the IO dispatcher and shows a local "starting"
 * state until the call returns.
 */
package com.mivaza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.mivaza.audio.playback.PcWiredSpeakerServer
import com.mivaza.audio.playback.PlaybackDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Settings: the audio output in use (USB probe) and the PC speaker server. */
@Composable
internal fun AudioSettings(state: MainState) {
    val output by PlaybackDiagnostics.status.collectAsState()
    val status by PcWiredSpeakerServer.status.collectAsState()
    var starting by remember { mutableStateOf(false) }
    SettingsHeader(stringResource(R.string.settings_transmission))
    SettingsRow(stringResource(R.string.settings_audio_output), output)
    // Status strings are matched exactly, except errors. "error:bind failed" shows "bind failed";
    // without a colon, substringAfter keeps the whole status.
    val text = when {
        starting -> stringResource(R.string.settings_pc_speaker_starting)
        status == "listening" -> stringResource(R.string.settings_pc_speaker_listening)
        status == "connected" -> stringResource(R.string.settings_pc_speaker_connected)
        status.startsWith("error") -> stringResource(R.string.settings_pc_speaker_error, status.substringAfter(':'))
        else -> stringResource(R.string.settings_pc_speaker_idle)
    }
    // The switch stays on while starting, so it does not flick off before the server reports
    // listening.
    val on = starting || status == "listening" || status == "connected"
    SettingsSwitch(stringResource(R.string.settings_pc_speaker), on, text) { want ->
        // The server binds and closes its sockets off the main thread.
        if (want) starting = true
        state.scope.launch(Dispatchers.IO) {
            if (want) PcWiredSpeakerServer.start() else PcWiredSpeakerServer.stop()
            starting = false
        }
    }
}
