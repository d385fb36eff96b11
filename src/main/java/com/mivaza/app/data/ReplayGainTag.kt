/*
 * Extracts a ReplayGain level in dB from FLAC or MP3/MP2 files opened through the content
 * resolver. read picks a parser by format and wraps everything in runCatching, so readFully's
 * EOFException and any parse error become null. The FLAC path walks metadata block headers and
 * parses Vorbis comment pairs, while the ID3 path reads the tag bytes and text-searches them. Both
 * paths pass candidate text to parseGain and prefer a track gain over an album gain.
 */
package com.mivaza.app.data

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.InputStream
import java.util.Locale

/**
 * Reads the ReplayGain gain (track gain, falling back to album gain) directly from local files.
 *
 * Returns the gain in dB (e.g. -6.5f for "-6.50 dB"), or null when the file has no tag.
 * Best-effort and defensive: never throws, never touches audio data.
 */
object ReplayGainTag {

    /**
     * Key names are compared case-insensitively; in grepGain the first name is also a prefix of
     * the second, so text searches for it match both forms.
     */
    private val TRACK_KEYS = listOf("REPLAYGAIN_TRACK_GAIN", "REPLAYGAIN_TRACK_GAIN_DB")
    private val ALBUM_KEYS = listOf("REPLAYGAIN_ALBUM_GAIN", "REPLAYGAIN_ALBUM_GAIN_DB")

    /**
     * The format is lowercased first, so "FLAC" works; any other format gives null without opening
     * the stream.
     */
    fun read(context: Context, uri: Uri, format: String): Float? = runCatching {
        when (format.lowercase(Locale.ROOT)) {
            "flac" -> readFlac(context, uri)
            "mp3", "mp2" -> readId3(context, uri)
            else -> null
        }
    }.getOrNull()

    // ---- FLAC: walk metadata blocks for a Vorbis comment ----
    private fun readFlac(context: Context, uri: Uri): Float? {
        // A null stream falls through to the trailing return null; use closes the stream on every
        // return path inside.
        context.contentResolver.openInputStream(uri)?.use { raw ->
            val input = BufferedInputStream(raw)
            val magic = ByteArray(4)
            if (readFully(input, magic) != 4 || String(magic, Charsets.US_ASCII) != "fLaC") return null

            var trackGain: Float? = null
            var albumGain: Float? = null
            var last = false
            while (!last) {
                val header = ByteArray(4)
                if (readFully(input, header) != 4) break
                last = (header[0].toInt() and 0x80) != 0
                val type = header[0].toInt() and 0x7F
                // Each block header is one byte holding the last-block flag (bit 7) and type (bits
                // 0-6), then a 24-bit big-endian length; e.g. 84 00 01 00 is the last block, type
                // 4, 256 bytes.
                val length = ((header[1].toInt() and 0xFF) shl 16) or
                    ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
                if (type == 4) { // VORBIS_COMMENT
                    val payload = ByteArray(length)
                    if (readFully(input, payload) != length) break
                    for ((key, value) in parseVorbisComment(payload)) {
                        when {
                            // Only the first parsed value of each kind is kept; a value without a
                            // decimal number stays null, so a later duplicate key can still fill
                            // it.
                            key.uppercase(Locale.ROOT) in TRACK_KEYS && trackGain == null -> trackGain = parseGain(value)
                            key.uppercase(Locale.ROOT) in ALBUM_KEYS && albumGain == null -> albumGain = parseGain(value)
                        }
                    }
                } else {
                    // Other blocks are skipped unread; a short skip means the file is truncated,
                    // so the loop stops with whatever gains were found.
                    if (length > 0 && skipFully(input, length.toLong()) != length.toLong()) break
                }
            }
            return trackGain ?: albumGain
        }
        return null
    }

    // Vorbis comment block: little-endian lengths, UTF-8 "KEY=VALUE" payloads.
    private fun parseVorbisComment(block: ByteArray): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        var pos = 0
        fun remaining() = block.size - pos
        // Reads an unsigned little-endian 32-bit value into a Long and advances pos, or returns
        // null when fewer than four bytes remain.
        fun u32(): Long? {
            if (remaining() < 4) return null
            val v = ((block[pos].toLong() and 0xFFL) or
                ((block[pos + 1].toLong() and 0xFFL) shl 8) or
                ((block[pos + 2].toLong() and 0xFFL) shl 16) or
                ((block[pos + 3].toLong() and 0xFFL) shl 24))
            pos += 4
            return v
        }
        val vendorLen = u32() ?: return out
        // A length past the block end stops parsing and returns the pairs collected so far instead
        // of reading out of bounds.
        if (vendorLen < 0 || vendorLen > remaining()) return out
        pos += vendorLen.toInt()
        val count = u32() ?: return out
        var i = 0L
        while (i < count) {
            val len = u32() ?: break
            if (len < 0 || len > remaining()) break
            val entry = String(block, pos, len.toInt(), Charsets.UTF_8)
            pos += len.toInt()
            val eq = entry.indexOf('=')
            // Entries without '=' or with an empty key are dropped but still counted toward count.
            if (eq > 0) out += entry.substring(0, eq) to entry.substring(eq + 1)
            i++
        }
        return out
    }

    // ---- MP3: scan the raw ID3v2 tag for the RG string ----
    private fun readId3(context: Context, uri: Uri): Float? {
        context.contentResolver.openInputStream(uri)?.use { raw ->
            val input = BufferedInputStream(raw)
            val header = ByteArray(10)
            if (readFully(input, header) != 10) return null
            if (String(header, 0, 3, Charsets.US_ASCII) != "ID3") return null
            val version = header[3].toInt()
            val flags = header[5].toInt()
            // The ID3v2 size is syncsafe, with seven bits per byte: 00 00 02 01 gives (2 shl 7) or
            // 1 = 257 bytes, not counting the 10-byte header.
            val size = ((header[6].toInt() and 0x7F) shl 21) or
                ((header[7].toInt() and 0x7F) shl 14) or
                ((header[8].toInt() and 0x7F) shl 7) or (header[9].toInt() and 0x7F)
            // The buffer is capped at 8 MiB, and a short read is accepted because the search only
            // needs the bytes that arrived.
            val tag = ByteArray(size.coerceAtMost(8 * 1024 * 1024))
            if (readFully(input, tag) <= 0) return null
            // TXXX frames hold ReplayGain; grep the raw bytes for the key text.
            grepGain(tag, TRACK_KEYS)?.let { return it }
            if (version == 0) return null
            return grepGain(tag, ALBUM_KEYS)
        }
        return null
    }

    private fun grepGain(data: ByteArray, keys: List<String>): Float? {
        // ISO-8859-1 maps each byte to exactly one char, so binary frame data always decodes and
        // string indices line up with byte offsets.
        val text = String(data, Charsets.ISO_8859_1)
        val lower = text.lowercase(Locale.ROOT)
        for (key in keys) {
            var from = 0
            val needle = key.lowercase(Locale.ROOT)
            while (true) {
                val at = lower.indexOf(needle, from)
                if (at < 0) break
                // value is near: e.g. "REPLAYGAIN_TRACK_GAIN\u0000" + " -6.50 dB"
                val tail = lower.substring(at + needle.length, minOf(lower.length, at + needle.length + 64))
                parseGain(tail)?.let { return it }
                from = at + needle.length
            }
        }
        return null
    }

    private fun parseGain(raw: String): Float? {
        val cleaned = raw.replace(',', '.')
        // A decimal point is required: " -6.50 dB" gives -6.5, "+3,20" gives 3.2 and "-6 dB" gives
        // null; "-55.0" is clamped to -40.
        val match = Regex("-?\\d+\\.\\d+").find(cleaned) ?: return null
        return match.value.toFloatOrNull()?.coerceIn(-40f, 40f)
    }

    private fun readFully(input: InputStream, buffer: ByteArray): Int {
        var offset = 0
        while (offset < buffer.size) {
            val n = input.read(buffer, offset, buffer.size - offset)
            if (n < 0) break
            offset += n
        }
        // Returns the byte count, which is short at end of stream; reading zero bytes throws
        // instead.
        if (offset == 0) throw EOFException()
        return offset
    }

    private fun skipFully(input: InputStream, count: Long): Long {
        var remaining = count
        while (remaining > 0) {
            val n = input.skip(remaining)
            // skip can return 0 before the stream ends, so a single read tells a stall apart from
            // a real end.
            if (n <= 0) {
                if (input.read() < 0) break
                remaining--
            } else remaining -= n
        }
        return count - remaining
    }
}
