package com.mivaza.app

import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack

class AudioOutputTest : HarnessTest() {
    private fun wav(frames: Int) = AudioFiles.wav(File.createTempFile("tone", ".wav"), 44100, 16, 2, frames, "t", "a")

    @Test fun pcSpeakerPlaysWhatThePcStreams() {
        val tone = wav(44100)
        val heard = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(heard) { heard.write(bytes) } }
        val t = run("start", "tap Settings", "dump", "tap PC wired speaker", "dump", "pcstream ${tone.path}", "dump", "wait 10000", "dump")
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
