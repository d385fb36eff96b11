package com.mivaza.app.data

import java.io.File
import java.nio.charset.Charset

/**
 * LRC 文本解码：自动识别 BOM（UTF-8 / UTF-16LE / UTF-16BE）与无 BOM 的 GBK/GB18030，
 * 避免中文 LRC 文件解析后全是乱码。被 [LyricCache] 与 [LrcImporter] 共用。
 */
object LrcText {

    fun decode(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // UTF-8 BOM
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            // The BOM is skipped so the text does not start with U+FEFF.
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        // UTF-16 LE BOM
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charset.forName("UTF-16LE"))
        }
        // UTF-16 BE BOM
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charset.forName("UTF-16BE"))
        }
        // Without a BOM, UTF-8 is tried first. Any replacement character falls back to GB18030,
        // which also reads GBK. If that charset is unavailable, the UTF-8 text is kept.
        val utf8 = String(bytes, Charsets.UTF_8)
        if (!utf8.contains('\uFFFD')) return utf8
        return runCatching { String(bytes, Charset.forName("GB18030")) }.getOrDefault(utf8)
    }

    fun decodeFile(file: File): String = decode(file.readBytes())
}
