package com.mivaza.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Small audio files written by the tests: WAV with a LIST/INFO title and artist, FLAC with Vorbis comments, DSF, DFF. */
object AudioFiles {
    private fun le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
    private fun be(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.BIG_ENDIAN)
    private fun ByteArrayOutputStream.chunk(id: String, body: ByteArray) {
        write(id.toByteArray()); write(le(4).putInt(body.size).array()); write(body)
        if (body.size % 2 == 1) write(0)
    }

    fun wav(f: File, rate: Int, bits: Int, ch: Int, frames: Int, title: String, artist: String): File {
        val info = ByteArrayOutputStream().apply {
            write("INFO".toByteArray()); chunk("INAM", "$title\u0000".toByteArray()); chunk("IART", "$artist\u0000".toByteArray())
        }.toByteArray()
        val body = ByteArrayOutputStream().apply {
            write("WAVE".toByteArray())
            chunk("fmt ", le(16).putShort(1).putShort(ch.toShort()).putInt(rate).putInt(rate * ch * bits / 8)
                .putShort((ch * bits / 8).toShort()).putShort(bits.toShort()).array())
            chunk("data", ByteArray(frames * ch * bits / 8)); chunk("LIST", info)
        }.toByteArray()
        f.writeBytes(ByteArrayOutputStream().apply { chunk("RIFF", body) }.toByteArray())
        return f
    }

    fun flac(f: File, rate: Int, bits: Int, ch: Int, samples: Long, vararg comments: String): File {
        val packed = (rate.toLong() shl 44) or ((ch - 1).toLong() shl 41) or ((bits - 1).toLong() shl 36) or samples
        val info = be(34).putShort(4096).putShort(4096).put(ByteArray(6)).putLong(packed).put(ByteArray(16)).array()
        val vc = le(8 + 4 * comments.size + comments.sumOf { it.length }).putInt(0).putInt(comments.size)
            .apply { comments.forEach { putInt(it.length); put(it.toByteArray()) } }.array()
        val out = ByteArrayOutputStream()
        out.write("fLaC".toByteArray())
        out.write(be(4).putInt(34).array()); out.write(info)
        out.write(be(4).putInt(vc.size).array().also { it[0] = 0x84.toByte() }); out.write(vc)
        out.write(ByteArray(64))
        f.writeBytes(out.toByteArray())
        return f
    }

    /** DSD64 DSF: [bytes] per channel, channel c filled with fill[c], in 4096-byte blocks. */
    fun dsf(f: File, bytes: Int, vararg fill: Int): File {
        val blocks = (bytes + 4095) / 4096
        val data = ByteArray(blocks * 4096 * fill.size)
        for (b in 0 until blocks) fill.forEachIndexed { c, v ->
            val at = (b * fill.size + c) * 4096
            data.fill(v.toByte(), at, at + minOf(4096, bytes - b * 4096))
        }
        val head = le(92).put("DSD ".toByteArray()).putLong(28).putLong(92L + data.size).putLong(0)
            .put("fmt ".toByteArray()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(fill.size).putInt(2822400)
            .putInt(1).putLong(bytes * 8L).putInt(4096).putInt(0)
            .put("data".toByteArray()).putLong(12L + data.size).array()
        f.writeBytes(head + data)
        return f
    }

    /** DSD64 DFF: [bytes] per channel, channel c filled with fill[c], interleaved. */
    fun dff(f: File, bytes: Int, vararg fill: Int): File {
        val prop = ByteArrayOutputStream().apply {
            write("SND ".toByteArray())
            chunk64("FS  ", be(4).putInt(2822400).array())
            chunk64("CHNL", be(2 + 4 * fill.size).putShort(fill.size.toShort()).apply { repeat(fill.size) { put("C$it  ".take(4).toByteArray()) } }.array())
            chunk64("CMPR", "DSD ".toByteArray() + byteArrayOf(14) + "not compressed".toByteArray() + byteArrayOf(0))
        }.toByteArray()
        val form = ByteArrayOutputStream().apply {
            write("DSD ".toByteArray()); chunk64("FVER", be(4).putInt(0x01050000).array()); chunk64("PROP", prop)
            chunk64("DSD ", ByteArray(bytes * fill.size) { fill[it % fill.size].toByte() })
        }.toByteArray()
        f.writeBytes(ByteArrayOutputStream().apply { chunk64("FRM8", form) }.toByteArray())
        return f
    }

    private fun ByteArrayOutputStream.chunk64(id: String, body: ByteArray) {
        write(id.toByteArray()); write(be(8).putLong(body.size.toLong()).array()); write(body)
        if (body.size % 2 == 1) write(0)
    }
}
