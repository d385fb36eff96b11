package com.mivaza.audio.playback

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager

object UsbAudioProbe {
    private val USB_TYPES = setOf(
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
    )

    /**
     * Looks for a USB output among the AudioManager's output devices and writes what it found
     * (name, sample rates, encodings) into [PlaybackDiagnostics]; then calls [onDone].
     */
    fun probe(context: Context, onDone: () -> Unit) {
        val am = context.applicationContext.getSystemService(AudioManager::class.java)
        val usb = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.firstOrNull { it.type in USB_TYPES }
        PlaybackDiagnostics.mutableStatus.value = if (usb == null) "系统音频输出 · 未发现 USB 音频设备" else {
            // An empty list means the device takes any rate or encoding.
            val rates = usb.sampleRates.sorted().joinToString("/").ifEmpty { "任意" }
            val encodings = usb.encodings.toList().distinct().joinToString("/") { encodingName(it) }.ifEmpty { "任意" }
            "USB 输出：${usb.productName} · $rates Hz · $encodings"
        }
        onDone()
    }

    private fun encodingName(e: Int) = when (e) {
        AudioFormat.ENCODING_PCM_16BIT -> "PCM16"
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> "PCM24"
        AudioFormat.ENCODING_PCM_32BIT -> "PCM32"
        AudioFormat.ENCODING_PCM_FLOAT -> "PCM浮点"
        AudioFormat.ENCODING_PCM_8BIT -> "PCM8"
        else -> "#$e"
    }
}
