/*
 * Publishes a read-only playback status string that code in this module updates through the
 * internal mutable flow.
 */
package com.mivaza.audio.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PlaybackDiagnostics {
    internal val mutableStatus = MutableStateFlow("系统音频输出 · 未请求 USB 直通")
    val status: StateFlow<String> = mutableStatus.asStateFlow()
}
