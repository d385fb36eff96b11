package com.mivaza.audio.playback

import java.io.OutputStream

object UsbPcmDecoder {
    fun decodeTo(path: String, out: OutputStream): Long = TODO()
}
