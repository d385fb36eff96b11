package com.mivaza.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack

/** A 44.1 kHz 16-bit stereo WAV of [frames] frames of a rising ramp. */
internal fun wav(frames: Int): File {
    val pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
    repeat(frames * 2) { pcm.putShort((it * 7).toShort()) }
    val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    b.putInt(0x46464952).putInt(36 + frames * 4).putInt(0x45564157).putInt(0x20746d66).putInt(16)
        .putShort(1).putShort(2).putInt(44100).putInt(44100 * 4).putShort(4).putShort(16)
        .putInt(0x61746164).putInt(frames * 4)
    return Files.createTempFile("tone", ".wav").toFile().apply { writeBytes(b.array() + pcm.array()) }
}

class AudioOutputTest : HarnessTest() {
    @Test fun pcSpeakerPlaysWhatThePcStreams() {
        val tone = wav(66150)
        val heard = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(heard) { heard.write(bytes) } }
        val t = run("start", "tap Settings", "dump", "tap PC wired speaker", "dump", "pcstream ${tone.path}", "dump", "wait 6000", "dump")
        val (off, on, streaming, after) = t.split("> dump").drop(1)
        assertTrue(off.contains("text: Off"))
        assertTrue(on.contains("text: Waiting for the PC (port 8899)"))
        assertTrue(streaming.contains("text: PC connected, playing"))
        assertTrue(after.contains("text: Waiting for the PC (port 8899)"))
        assertEquals(DeviceAudio.readWav(tone)!!.pcm.toList(), synchronized(heard) { heard.toByteArray().toList() })
    }

    @Test fun usbOutputIsShownAndPcmDumpWritesTheDecodedPcm() {
        val big = wav(800_000)
        val t = run("usb", "put ${big.path} Download/lmflac", "start pcmdump=true", "tap Settings", "wait 3000", "dump", "log LMUsb", "ls Download/lmflac")
        assertTrue(t.contains("text: USB 输出：USB DAC · 44100/96000 Hz · PCM16/PCM24"))
        assertTrue(t.contains("log: USB 权限已授予 = true"))
        assertTrue(t.contains("_pcm_dump.raw 3200000"))
    }
}
