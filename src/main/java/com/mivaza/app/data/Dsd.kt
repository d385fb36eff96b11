package com.mivaza.app.data

import android.content.Context
import android.net.Uri
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * DSD (DSF / DFF) 文件：读头信息，拷贝到本地，并转码为 176.4 kHz / 24 bit 的 PCM WAV 供播放器播放。
 */
object Dsd {
    data class Info(val durationMs: Long, val name: String, val sampleRate: Int, val channels: Int)

    /** Where the 1-bit stream lies: DSF keeps per-channel blocks of [block] bytes, LSB first; DFF interleaves bytes, MSB first. */
    private class Layout(val info: Info, val offset: Long, val bytesPerChannel: Long, val block: Int, val lsbFirst: Boolean)

    const val OUT_RATE = 176400

    fun isDsd(uri: String): Boolean = uri.lowercase().let { it.endsWith(".dsf") || it.endsWith(".dff") }

    fun probe(file: File): Info? = runCatching { file.inputStream().use { layout(it)?.info } }.getOrNull()

    fun probeUri(context: Context, uri: Uri): Info? =
        context.contentResolver.openInputStream(uri)?.use { runCatching { layout(it)?.info }.getOrNull() }

    /** Copies the song at [uri] into the app's cache as [name]. */
    fun copyToLocal(context: Context, uri: Uri, name: String): File? {
        val dir = File(context.cacheDir, "dsd").apply { mkdirs() }
        val out = File(dir, name.replace('/', '_'))
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { ins -> out.outputStream().use { ins.copyTo(it) } }
        return out
    }

    /** The converted WAV of [local]: one per file name and size, so a second play reuses it. */
    fun cacheFile(context: Context, local: File): File =
        File(File(context.cacheDir, "dsd-wav").apply { mkdirs() }, "${local.nameWithoutExtension}-${local.length()}.wav")

    /**
     * Decodes the 1-bit stream of [local] into [out]: a windowed-sinc low-pass (cut at 50 kHz, flat to 20 kHz) read
     * every rate/176.4k bits, so DSD64 gives one 24-bit sample per 16 bits, duration kept.
     */
    fun convertToWav(local: File, out: File, info: Info): Boolean = runCatching {
        val l = local.inputStream().use { layout(it) } ?: return false
        val ch = info.channels
        if (ch <= 0 || info.sampleRate % (OUT_RATE * 8) != 0) return false
        val step = info.sampleRate / OUT_RATE / 8           // bytes of one channel per output sample
        val taps = 16 * step                                 // filter length in bytes
        val frames = l.bytesPerChannel / step
        val table = filterTable(taps * 8, 50000.0 / info.sampleRate, l.lsbFirst)
        val block = if (l.block > 0) l.block else 4096
        val buf = Array(ch) { ByteArray(2 * taps + block) }
        // Silence pattern before the first and after the last byte, so the filter sees no edge.
        for (b in buf) b.fill(0x69, 0, taps / 2)
        var len = taps / 2
        var left = l.bytesPerChannel
        var done = 0L
        var ended = false
        val tmp = File(out.path + ".part")
        val raw = ByteArray(block * ch)
        RandomAccessFile(local, "r").use { src ->
            src.seek(l.offset)
            BufferedOutputStream(tmp.outputStream(), 1 shl 16).use { o ->
                o.write(wavHeader(frames, ch))
                while (done < frames) {
                    if (left > 0) {
                        val n = minOf(left, block.toLong()).toInt()
                        if (l.block > 0) {
                            // DSF: one block per channel in turn; the last blocks are padded to full size.
                            src.readFully(raw, 0, block * ch)
                            for (c in 0 until ch) System.arraycopy(raw, c * block, buf[c], len, n)
                        } else {
                            src.readFully(raw, 0, n * ch)
                            for (i in 0 until n) for (c in 0 until ch) buf[c][len + i] = raw[i * ch + c]
                        }
                        len += n; left -= n
                    } else if (!ended) {
                        for (b in buf) b.fill(0x69, len, len + taps / 2)
                        len += taps / 2; ended = true
                    } else return false
                    var pos = 0
                    while (pos + taps <= len && done < frames) {
                        for (c in 0 until ch) {
                            val b = buf[c]
                            var acc = 0.0
                            for (j in 0 until taps) acc += table[(j shl 8) or (b[pos + j].toInt() and 0xFF)]
                            val v = (acc * 8388607).roundToInt().coerceIn(-8388608, 8388607)
                            o.write(v); o.write(v shr 8); o.write(v shr 16)
                        }
                        pos += step; done++
                    }
                    for (b in buf) System.arraycopy(b, pos, b, 0, len - pos)
                    len -= pos
                }
                if (frames * ch * 3 % 2 == 1L) o.write(0)
            }
        }
        tmp.renameTo(out)
    }.getOrDefault(false)

    /**
     * table[j * 256 + v]: what byte [v] at byte [j] of the window adds to the output, each bit +1 or -1
     * times its tap of a Blackman-windowed sinc of [n] taps, cut at [cut] of the DSD rate, sum 1.
     */
    private fun filterTable(n: Int, cut: Double, lsbFirst: Boolean): DoubleArray {
        val h = DoubleArray(n) { k ->
            val x = k - (n - 1) / 2.0
            val sinc = if (x == 0.0) 2 * cut else sin(2 * PI * cut * x) / (PI * x)
            sinc * (0.42 - 0.5 * cos(2 * PI * k / (n - 1)) + 0.08 * cos(4 * PI * k / (n - 1)))
        }
        val sum = h.sum()
        return DoubleArray(n / 8 * 256) { i ->
            val j = i shr 8
            (0 until 8).sumOf { b ->
                val bit = if (lsbFirst) (i shr b) and 1 else (i shr (7 - b)) and 1
                h[j * 8 + b] / sum * (if (bit == 1) 1 else -1)
            }
        }
    }

    private fun wavHeader(frames: Long, ch: Int): ByteArray {
        val data = frames * ch * 3
        val b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt((36 + data + data % 2).toInt()).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(ch.toShort()).putInt(OUT_RATE)
            .putInt(OUT_RATE * ch * 3).putShort((ch * 3).toShort()).putShort(24)
        b.put("data".toByteArray()).putInt(data.toInt())
        return b.array()
    }

    /** Reads a DSF or DFF header up to the start of its DSD data; null when it is neither, or compressed. */
    private fun layout(input: InputStream): Layout? {
        val d = DataInputStream(input.buffered())
        var pos = 0L
        fun id() = ByteArray(4).also { d.readFully(it); pos += 4 }.toString(Charsets.ISO_8859_1)
        fun be(n: Int): Long { var v = 0L; repeat(n) { v = (v shl 8) or d.readUnsignedByte().toLong() }; pos += n; return v }
        fun le(n: Int): Long { var v = 0L; repeat(n) { v = v or (d.readUnsignedByte().toLong() shl (8 * it)) }; pos += n; return v }
        fun skip(n: Long) { var k = n; while (k > 0) { d.readUnsignedByte(); k-- }; pos += n }
        when (id()) {
            "DSD " -> {
                skip(le(8) - 12)
                if (id() != "fmt ") return null
                val fmtSize = le(8)
                le(4); if (le(4) != 0L) return null   // version; format id 0 = DSD raw
                // Bits per sample 1: the first bit of a byte is its LSB (8: its MSB).
                le(4); val ch = le(4).toInt(); val rate = le(4).toInt(); val bits = le(4)
                val samples = le(8); val block = le(4).toInt()
                skip(fmtSize - 48)
                if (id() != "data") return null
                le(8)
                return Layout(Info(samples * 1000 / rate, "dsf", rate, ch), pos, samples / 8, block, bits != 8L)
            }
            "FRM8" -> {
                be(8)
                if (id() != "DSD ") return null
                var rate = 0; var ch = 0
                while (true) {
                    val ck = id(); val size = be(8)
                    when (ck) {
                        "PROP" -> { id() }   // "SND ": its sub-chunks follow
                        "FS  " -> rate = be(4).toInt()
                        "CHNL" -> { ch = be(2).toInt(); skip(size - 2) }
                        "CMPR" -> { if (id() != "DSD ") return null; skip(size - 4) }
                        "DSD " -> {
                            if (rate <= 0 || ch <= 0) return null
                            val perCh = size / ch
                            return Layout(Info(perCh * 8 * 1000 / rate, "dff", rate, ch), pos, perCh, 0, false)
                        }
                        else -> skip(size)
                    }
                    if (ck != "PROP" && size % 2 == 1L) skip(1)
                }
            }
        }
        return null
    }
}
