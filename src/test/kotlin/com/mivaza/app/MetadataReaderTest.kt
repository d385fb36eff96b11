/*
 * Runs MetadataReader.read on small FLAC, WAV and MP3 files built in a temp folder, each wrapped
 * in a Song whose own numbers are zero. The asserted sample rate, bit depth, channels, duration
 * and gain must therefore come from the file headers and tags.
 */
package com.mivaza.app

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.mivaza.app.data.MetadataReader
import com.mivaza.app.data.Song
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The header branches and ReplayGain readers that the scan rests on. */
@RunWith(RobolectricTestRunner::class)
class MetadataReaderTest {
    private val dir = Files.createTempDirectory("meta").toFile()

    /**
     * Duration, rates and gain in the Song are zero or empty, so anything non-zero in the result
     * was read from the file.
     */
    private fun read(f: File) = MetadataReader.read(
        ApplicationProvider.getApplicationContext(),
        Song(Uri.fromFile(f).toString(), f.name, "", "", 0, f.length(), 0, f.extension), f,
    )

    @Test fun flacStreamInfoAndVorbisGain() {
        // 132300 samples at 88.2 kHz: 1500 ms; the track gain wins over the album gain before it.
        val s = read(AudioFiles.flac(File(dir, "a.flac"), 88200, 24, 6, 132300, "REPLAYGAIN_ALBUM_GAIN=-3.00 dB", "REPLAYGAIN_TRACK_GAIN=-6,50 dB"))
        // The track gain is written with a comma as decimal mark, "-6,50", and is still read as
        // -6.5.
        assertEquals(listOf(88200, 24, 6, 1500L, -6.5f), listOf(s.sampleRate, s.bitDepth, s.channels, s.duration, s.replayGainDb))
    }

    @Test fun wavFmtChunk() {
        val s = read(AudioFiles.wav(File(dir, "b.wav"), 192000, 32, 1, 192, "B", "C"))
        assertEquals(listOf(192000, 32, 1), listOf(s.sampleRate, s.bitDepth, s.channels))
    }

    @Test fun id3TrackGainOfAnMp3() {
        val frame = "\u0000REPLAYGAIN_TRACK_GAIN\u0000+2.40 dB".toByteArray()
        // A TXXX frame header: the four-byte id, a four-byte size with the frame's 31 bytes in its
        // last byte, then two flag bytes. The 200 zero bytes pad the tag.
        val tag = "TXXX".toByteArray() + byteArrayOf(0, 0, 0, frame.size.toByte(), 0, 0) + frame + ByteArray(200)
        // The size is syncsafe: 7 bits a byte.
        val f = File(dir, "c.mp3").apply { writeBytes("ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, (tag.size shr 7).toByte(), (tag.size and 127).toByte()) + tag) }
        assertEquals(2.4f, read(f).replayGainDb)
    }
}
