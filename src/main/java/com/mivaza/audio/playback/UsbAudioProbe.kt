package com.mivaza.audio.playback

import android.content.Context

object UsbAudioProbe {
    fun probe(context: Context, onDone: () -> Unit) {}
}
