package com.mivaza.app

import android.app.Application
import com.mivaza.app.data.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PlayerConnection(private val app: Application) {
    private val _ui = MutableStateFlow(PlaybackUi())
    val ui: StateFlow<PlaybackUi> = _ui

    fun play(list: List<Song>, song: Song): Unit = TODO()
}
