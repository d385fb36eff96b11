package com.mivaza.app

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaFormat
import java.io.File
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** The device's audio side under the harness: its media extractor and raw decoder, a USB DAC, a PC streaming PCM. */
internal object DeviceAudio {
    class Wav(val rate: Int, val channels: Int, val bits: Int, val pcm: ByteArray)

    /** The format chunk and the PCM of a RIFF/WAVE file, or null when it is none. */
    fun readWav(f: File): Wav? {
        val bytes = f.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (b.limit() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return null
        var pos = 12
        var fmt = -1
        while (pos + 8 <= b.limit()) {
            val id = b.getInt(pos); val size = b.getInt(pos + 4)
            if (id == 0x20746d66) fmt = pos + 8
            if (id == 0x61746164 && fmt > 0) {
                val end = minOf(b.limit(), pos + 8 + size)
                return Wav(b.getInt(fmt + 4), b.getShort(fmt + 2).toInt(), b.getShort(fmt + 14).toInt(), bytes.copyOfRange(pos + 8, end))
            }
            pos += 8 + size + (size and 1)
        }
        return null
    }

    /**
     * A WAV put on the device: MediaExtractor finds its PCM track under [paths] (the shared folder
     * and its /storage/emulated/0 name), and the raw decoder passes PCM through as a device's does.
     */
    fun register(file: File, vararg paths: String) {
        val w = readWav(file) ?: return
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, w.rate, w.channels)
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, if (w.bits == 24) AudioFormat.ENCODING_PCM_24BIT_PACKED else AudioFormat.ENCODING_PCM_16BIT)
        paths.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(it), format, w.pcm) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(65536, 65536) { i, o -> o.put(i) })
    }

    /** Attaches a USB DAC: a UsbManager device with an audio interface (permission held) and a USB audio output. */
    fun attachUsb(context: Context) {
        val config = UsbConfiguration(1, "audio", 0, 50)
        config.setInterfaces(arrayOf(UsbInterface(0, 0, "Audio", UsbConstants.USB_CLASS_AUDIO, 2, 0)))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Harness", "USB DAC", "1.0",
            arrayOf(config), "0001", true, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        val out = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        val port = ReflectionHelpers.getField<Any>(out, "mPort")
        ReflectionHelpers.setField(port, "mName", "USB DAC")
        ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(44100, 96000))
        ReflectionHelpers.setField(port, "mFormats", intArrayOf(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_24BIT_PACKED))
        shadowOf(context.getSystemService(AudioManager::class.java)).addOutputDevice(out, false)
    }

    /** A PC streaming the WAV's PCM to the phone's port 8899 on loopback, paced as it plays. */
    fun pcStream(f: File) = Thread {
        val w = readWav(f)!!
        val step = w.rate * w.channels * w.bits / 8 / 10
        Socket("127.0.0.1", 8899).use { s ->
            var at = 0
            while (at < w.pcm.size) {
                val n = minOf(step, w.pcm.size - at)
                s.getOutputStream().write(w.pcm, at, n); at += n; Thread.sleep(100)
            }
        }
    }.apply { isDaemon = true; start() }
}
