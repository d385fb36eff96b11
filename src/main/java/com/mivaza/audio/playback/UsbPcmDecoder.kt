package com.mivaza.audio.playback

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.OutputStream

object UsbPcmDecoder {
    private const val TIMEOUT_US = 10_000L

    /** Decodes the first audio track of [path] to raw PCM into [out]; returns the bytes written. */
    fun decodeTo(path: String, out: OutputStream): Long {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(path)
            val track = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = c
            c.configure(format, null, null, 0)
            c.start()
            val info = MediaCodec.BufferInfo()
            var chunk = ByteArray(0)
            var inputDone = false
            var total = 0L
            while (true) {
                if (!inputDone) {
                    val i = c.dequeueInputBuffer(TIMEOUT_US)
                    if (i >= 0) {
                        val n = extractor.readSampleData(c.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            c.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // Negative answers (format changed, try again) carry no data.
                val o = c.dequeueOutputBuffer(info, TIMEOUT_US)
                if (o < 0) continue
                if (info.size > 0) {
                    if (chunk.size < info.size) chunk = ByteArray(info.size)
                    val buf = c.getOutputBuffer(o)!!
                    buf.position(info.offset)
                    buf.get(chunk, 0, info.size)
                    out.write(chunk, 0, info.size)
                    total += info.size
                }
                c.releaseOutputBuffer(o, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return total
            }
        } finally {
            codec?.let { runCatching { it.stop() }; it.release() }
            extractor.release()
        }
    }
}
