/*
 * Builds a fuller Song from a base Song by running several metadata sources in sequence and
 * copying their results over the previous values. DSD probing comes first, then jaudiotagger on a
 * readable local file, then MediaMetadataRetriever and MediaExtractor on the content URI, then raw
 * FLAC STREAMINFO or WAV fmt header parsing when the base format says so. DSD results are
 * reapplied at the end, and ReplayGain is looked up separately only if no earlier step found it.
 * Each source's failure is swallowed, so a bad file still yields the base values.
 */
package com.mivaza.app.data

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag

/** Reads metadata and basic audio properties (sample rate, bit depth, channels). */
object MetadataReader {

    /**
     * Extensions are lowercase and have no leading dot.
     */
    val extensions: Set<String> = setOf(
        "mp3", "aac", "m4a", "mp4", "flac", "wav", "ogg", "opus", "amr", "3gp",
        "dsf", "dff"
    )

    /** [base] — исходные значения; [physicalFile] — файл на диске, если он доступен. */
    fun read(context: Context, base: Song, physicalFile: File? = null): Song {
        // Each parser copies over this accumulated value, so a later successful source overrides
        // fields set by an earlier one.
        var song = base

        // DSD: сначала пробуем файл на диске, затем content-URI.
        var dsd: Dsd.Info? = null
        if (Dsd.isDsd(base.uri)) {
            // A readable local file is probed directly; if that is unavailable or yields null, the
            // URI probe runs, and its exceptions are turned into null.
            dsd = physicalFile?.takeIf { it.canRead() }?.let { Dsd.probe(it) }
                ?: runCatching { Dsd.probeUri(context, Uri.parse(base.uri)) }.getOrNull()
            dsd?.let {
                song = song.copy(
                    duration = it.durationMs,
                    format = it.name,
                    sampleRate = it.sampleRate,
                    bitDepth = 1,
                    channels = it.channels
                )
            }
        }

        // 0) jaudiotagger работает с локальными файлами → берём по пути, а не по content-URI.
        if (physicalFile != null && physicalFile.canRead()) {
            try {
                // Any exception here, including unsupported formats, skips the whole block, so
                // none of its fields are applied.
                val af = AudioFileIO.read(physicalFile)
                val h = af.audioHeader
                val tag = af.tag
                // Tag strings lose trailing NUL characters, and blank values fall back to the base
                // fields. The track length is in whole seconds, so 215 becomes 215000 ms. Bit
                // depth is kept only for lossless songs and is 0 otherwise.
                song = song.copy(
                    title = tag?.getFirst(FieldKey.TITLE)?.trimEnd(Char(0))?.takeIf { it.isNotBlank() } ?: base.title,
                    artist = tag?.getFirst(FieldKey.ARTIST)?.trimEnd(Char(0))?.takeIf { it.isNotBlank() } ?: base.artist,
                    album = tag?.getFirst(FieldKey.ALBUM)?.trimEnd(Char(0))?.takeIf { it.isNotBlank() } ?: base.album,
                    duration = h.trackLength * 1000L,
                    sampleRate = h.sampleRateAsNumber.coerceAtLeast(0),
                    bitDepth = if (base.lossless) h.bitsPerSample.coerceAtLeast(0) else 0,
                    replayGainDb = readReplayGain(tag, base.format) ?: base.replayGainDb
                )
            } catch (_: Exception) { /* не fatal — следующие парсеры */ }
        }

        // 1) MediaMetadataRetriever — название, исполнитель, альбом и длительность.
        val uri = Uri.parse(base.uri)
        // Non-blank title, artist, album and duration from the retriever replace the values found
        // so far; missing keys keep them.
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                song = song.copy(
                    title = readText(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: song.title,
                    artist = readText(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: song.artist,
                    album = readText(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: song.album,
                    duration = readText(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                        ?: song.duration
                )
            } catch (_: Exception) {
                // продолжаем через MediaExtractor
            } finally {
                // Release errors are ignored so that they cannot escape the finally block.
                runCatching { release() }
            }
        }

        // 2) MediaExtractor — частота, каналы и признак alac из первого аудио-трека.
        MediaExtractor().run {
            try {
                setDataSource(context, uri, null)
                for (i in 0 until trackCount) {
                    val f = getTrackFormat(i)
                    val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                    if (!mime.startsWith("audio/")) continue
                    // A sample rate that an earlier step already set above 0 wins over the
                    // extractor's value. Channels are always replaced, becoming 0 when the format
                    // lacks the key.
                    val sr = song.sampleRate.takeIf { it > 0 } ?: f.readInt(MediaFormat.KEY_SAMPLE_RATE)
                    val ch = f.readInt(MediaFormat.KEY_CHANNEL_COUNT)
                    song = song.copy(
                        format = if (mime.contains("alac")) "alac" else song.format,
                        sampleRate = sr,
                        channels = ch
                    )
                    // Later audio tracks are ignored.
                    break // берём первый аудио-трек
                }
            } catch (_: Exception) {
            } finally {
                release()
            }
        }

        // 2b) FLAC: читаем STREAMINFO из первых 42 байт — частота, каналы,
        // разрядность и длительность.
        if (base.format.lowercase() == "flac") {
            try {
                // A null stream from the resolver skips header parsing.
                context.contentResolver.openInputStream(uri)?.use { ins ->
                    val hdr = ByteArray(42)
                    // The read loop fills the buffer across short reads until 42 bytes or end of
                    // stream.
                    var n = 0
                    while (n < hdr.size) {
                        val r = ins.read(hdr, n, hdr.size - n)
                        if (r < 0) break
                        n += r
                    }
                    // The first check needs the "fLaC" marker. The second needs the type bits of
                    // the first metadata block to be 0, which is STREAMINFO, with the last-block
                    // flag masked off.
                    if (n == hdr.size &&
                        String(hdr, 0, 4, Charsets.US_ASCII) == "fLaC" &&
                        hdr[4].toInt().and(0x7f) == 0
                    ) {
                        // Bytes 18 to 25 form a big-endian 64-bit word: 20 bits of sample rate, 3
                        // bits of channels minus one, 5 bits of bits per sample minus one, then 36
                        // bits of total samples.
                        var qw = 0L
                        for (i in 18..25) {
                            qw = (qw shl 8) or (hdr[i].toLong() and 0xFFL)
                        }
                        val flacSr = (qw ushr 44).toInt()
                        val flacCh = (((qw ushr 41) and 0x7L).toInt() + 1)
                        val flacBits = (((qw ushr 36) and 0x1FL).toInt() + 1)
                        // With 441000 total samples at 44100 Hz, the duration is 441000 * 1000 /
                        // 44100 = 10000 ms.
                        val totalSamples = qw and 0xFFFFFFFFFL
                        // A zero rate would divide by zero, so the header is ignored in that case.
                        if (flacSr > 0) {
                            song = song.copy(
                                sampleRate = flacSr,
                                channels = flacCh,
                                bitDepth = flacBits,
                                duration = totalSamples * 1000L / flacSr
                            )
                        }
                    }
                }
            } catch (_: Exception) { /* не fatal также */ }
        }

        // 2c) WAV: разбираем первые 64 байта RIFF / fmt — частота, разрядность, каналы.
        if (base.format.lowercase() == "wav") {
            try {
                context.contentResolver.openInputStream(uri)?.use { ins ->
                    val hdr = ByteArray(64)
                    var n = 0
                    while (n < hdr.size) {
                        val r = ins.read(hdr, n, hdr.size - n)
                        if (r < 0) break
                        n += r
                    }
                    // At least 36 bytes are required because bits per sample is read from offsets
                    // 34 and 35. The fmt chunk must sit directly after the WAVE id.
                    if (n >= 36 &&
                        String(hdr, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                        String(hdr, 8, 4, Charsets.US_ASCII) == "WAVE" &&
                        String(hdr, 12, 4, Charsets.US_ASCII) == "fmt "
                    ) {
                        // The lambda reads a little-endian 16-bit value at the given offset.
                        val w = { at: Int -> (hdr[at].toInt() and 0xFF) or ((hdr[at + 1].toInt() and 0xFF) shl 8) }
                        val channels = w(22)
                        // The 32-bit rate is built from two halves, so bytes 44 AC 00 00 (hex)
                        // give 44100.
                        val sampleRate = w(24) or (w(26) shl 16)
                        val bitsPerSample = w(34)
                        if (sampleRate > 0) {
                            song = song.copy(
                                sampleRate = sampleRate,
                                bitDepth = if (bitsPerSample > 0) bitsPerSample else song.bitDepth,
                                channels = channels
                            )
                        }
                    }
                }
            } catch (_: Exception) { }
        }

        // DSD-данные имеют приоритет над результатами остальных парсеров.
        dsd?.let {
            // The DSD format, rate, 1-bit depth and channel count override whatever the generic
            // parsers reported, while a positive duration found by them is kept.
            song = song.copy(
                duration = if (song.duration > 0L) song.duration else it.durationMs,
                format = it.name,
                sampleRate = it.sampleRate,
                bitDepth = 1,
                channels = it.channels
            )
        }
        // The ReplayGain lookup runs on every return path, including songs whose parsers all
        // failed.
        return enrichReplayGain(context, song)
    }

    /**
     * A missing value, a blank value and the literal "<unknown>" are all treated as absent.
     */
    private fun MediaMetadataRetriever.readText(key: Int): String? =
        extractMetadata(key)?.takeIf { it.isNotBlank() && it != "<unknown>" }

    /**
     * A missing key yields 0, which callers treat as unknown.
     */
    private fun MediaFormat.readInt(key: String): Int =
        if (containsKey(key)) getInteger(key) else 0

    private fun readReplayGain(tag: Tag?, format: String): Float? {
        // Перебираем сырые поля тега в поисках REPLAYGAIN_*; любая ошибка даёт null.
        return try {
            var trackGain: Float? = null
            var albumGain: Float? = null
            // A null tag returns null before any field is scanned.
            val iter = tag?.fields ?: return null
            while (iter.hasNext()) {
                val f = iter.next() ?: continue
                // Field ids are uppercased and matched by substring, so prefixed raw ids also
                // count, and the first matching value of each kind wins.
                val id = try { f.id } catch (_: Throwable) { null }.orEmpty().uppercase()
                val v = try { f.toString() } catch (_: Throwable) { null }.orEmpty()
                if (id.contains("REPLAYGAIN_TRACK_GAIN") && trackGain == null) trackGain = parseGainValue(v)
                else if (id.contains("REPLAYGAIN_ALBUM_GAIN") && albumGain == null) albumGain = parseGainValue(v)
            }
            // Track gain is preferred, and album gain is used only when track gain is absent or
            // unparsable.
            trackGain ?: albumGain
        } catch (_: Throwable) {
            null
        }
    }

    /** Parses ReplayGain value from strings like "+0.05 dB" / "-1.50 dB" / "+06dB". */
    private fun parseGainValue(raw: String?): Float? {
        if (raw.isNullOrBlank()) return null
        // The text after the last colon is taken and commas become dots, so
        // "REPLAYGAIN_TRACK_GAIN: -1,50 dB" leaves " -1.50 dB".
        val s = raw.substringAfterLast(':').replace(',', '.')
        // The pattern skips a leading plus sign, so "+06dB" matches "06" and parses to 6.0.
        val m = Regex("-?\\d+(\\.\\d+)?").find(s) ?: return null
        // Values are clamped to -40..40 dB.
        return m.value.toFloatOrNull()?.coerceIn(-40f, 40f)
    }

    /**
     * Если обычные парсеры не вернули ReplayGain — пробуем прочитать его
     * через [ReplayGainTag].
     */
    private fun enrichReplayGain(context: Context, song: Song): Song {
        // An existing gain, even 0 dB, is never replaced.
        if (song.replayGainDb != null) return song
        val uri = Uri.parse(song.uri)
        val rg = ReplayGainTag.read(context, uri, song.format)
        return if (rg != null) song.copy(replayGainDb = rg) else song
    }
}
