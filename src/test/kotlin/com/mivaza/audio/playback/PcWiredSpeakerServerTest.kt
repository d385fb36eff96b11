/*
 * Robolectric tests for PcWiredSpeakerServer on port 8899. The first checks that socket bytes
 * reach AudioTrack only in whole 4-byte frames, with the rest of a frame held back for the next
 * read. The second checks that a stop followed at once by a start leaves the server running, and
 * that a new client is then reported as "connected". Each test ends with stop.
 */
package com.mivaza.audio.playback

import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class PcWiredSpeakerServerTest {
    @After fun stop() = PcWiredSpeakerServer.stop()

    @Test fun writesOnlyWholeFramesAndKeepsThePartOfAFrameForTheNextRead() {
        val writes = mutableListOf<List<Byte>>()
        // The listener is called from the server's thread, so the list is guarded by synchronized
        // here and when read.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(writes) { writes.add(bytes.toList()) } }
        PcWiredSpeakerServer.start()
        Socket("127.0.0.1", 8899).use { s ->
            // Reads end at 6 and 12 bytes: each holds one and a half frames.
            s.getOutputStream().write(byteArrayOf(1, 2, 3, 4, 5, 6)); s.getOutputStream().flush(); Thread.sleep(300)
            s.getOutputStream().write(byteArrayOf(7, 8, 9, 10, 11, 12)); s.getOutputStream().flush(); Thread.sleep(300)
        }
        Thread.sleep(300)
        synchronized(writes) {
            // Bytes 1–4 are written and 5–6 held; 5–6 then join 7–12 for an 8-byte write, so each
            // size divides by 4 and the bytes stay in order.
            assertEquals(listOf(0), writes.map { it.size % 4 }.distinct())
            assertEquals((1..12).map { it.toByte() }, writes.flatten())
        }
    }

    @Test fun aStartRightAfterAStopKeepsListening() {
        PcWiredSpeakerServer.start()
        Socket("127.0.0.1", 8899).use { s ->
            s.getOutputStream().write(ByteArray(8)); Thread.sleep(300)
            // Stop and start while a client is still connected.
            PcWiredSpeakerServer.stop()
            PcWiredSpeakerServer.start()
        }
        Thread.sleep(300)
        assertTrue(PcWiredSpeakerServer.isRunning())
        Socket("127.0.0.1", 8899).use { Thread.sleep(300); assertEquals("connected", PcWiredSpeakerServer.status.value) }
    }
}
