/*
 * Checks DSD audio two ways: through the harness script, where a DSF file is tapped, played and
 * tapped again, and by direct calls to Dsd.probe and Dsd.convertToWav on a DFF file. Both paths
 * end in checkWav, which reads the WAV header fields and one sample pair from the middle of the
 * output. The script must run `age` between the two taps of the tone. Only then does the kept
 * timestamp prove the cached WAV was reused rather than written again.
 */
package com.mivaza.app

import androidx.test.core.app.ApplicationProvider
import com.mivaza.app.data.Dsd
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DsdTest : HarnessTest() {
    private val app get() = ApplicationProvider.getApplicationContext<LocalMusicApplication>()
    private val wavs get() = File(app.cacheDir, "dsd-wav").listFiles().orEmpty()
    private val dir = Files.createTempDirectory("dsd").toFile()

    // `age`: dates the converted WAVs back, so a second conversion would show.
    override fun step(line: String) = if (line == "age") { wavs.forEach { it.setLastModified(1000) }; Unit } else super.step(line)

    /** 24-bit stereo at 176.4 kHz, [frames] long, the left channel at full scale up, the right down. */
    private fun checkWav(f: File, frames: Int) {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Offsets 22, 24, 34 and 40 of the 44-byte WAV header hold channels, sample rate, bits per
        // sample and data size. Each frame is 2 channels of 3 bytes, so 17640 frames give 105840
        // data bytes.
        assertEquals(listOf(2, 176400, 24, frames * 6), listOf(b.getShort(22).toInt(), b.getInt(24), b.getShort(34).toInt(), b.getInt(40)))
        // Points at the middle frame: 17640 / 2 * 6 = 52920 bytes past the header, so at = 52964.
        val at = 44 + frames / 2 * 6
        // The little-endian int holds the 24-bit sample in its low three bytes. Shifting left then
        // right by 8 drops the neighbouring byte and sign-extends the sample.
        val left = b.getInt(at) shl 8 shr 8
        val right = b.getInt(at + 3) shl 8 shr 8
        // A 24-bit sample peaks near ±8388608, so ±8000000 means both channels sit near full scale
        // in opposite directions.
        assertTrue("$left $right", left > 8_000_000 && right < -8_000_000)
    }

    @Test fun dsfPlaysAsCachedWavAndOtherBytesToast() {
        // 35280 bytes a channel: 0.1 s of DSD64, 9 blocks, the last one part filled.
        val tone = AudioFiles.dsf(File(dir, "tone.dsf"), 35280, 0xFF, 0x00)
        val bad = File(dir, "bad.dsf").apply { writeBytes(ByteArray(300) { 7 }) }
        val t = run(
            "music $tone", "music $bad", "start", "dump", "tap tone", "wait 1000", "back",
            "age", "tap tone", "wait 1000", "back", "tap bad", "wait 500", "toast",
        )
        assertTrue(t.contains("text: DSF · 1bit · 2822.4kHz"))
        assertTrue(t.contains("toast: DSD conversion failed"))
        val wav = wavs.single()
        // Still 1000 only if the second tap reused the WAV that `age` dated back instead of
        // converting again.
        assertEquals(1000L, wav.lastModified())
        assertTrue(app.player.ui.value.id!!.endsWith(wav.name))
        assertEquals(100L, app.player.ui.value.duration)
        // 0.1 s at 2822.4 kHz divided by 16 is 176.4 kHz, hence 17640 frames.
        checkWav(wav, 17640)
    }

    @Test fun dffProbeAndConversion() {
        val f = AudioFiles.dff(File(dir, "x.dff"), 35280, 0xFF, 0x00)
        val info = Dsd.probe(f)!!
        // 100 matches the 0.1 s of data and 2822400 the DSD64 rate shown for the DSF.
        assertEquals(Dsd.Info(100, "dff", 2822400, 2), info)
        val out = File(dir, "x.wav")
        assertTrue(Dsd.convertToWav(f, out, info))
        checkWav(out, 17640)
    }
}
