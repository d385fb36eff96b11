package com.mivaza.app.data

import android.content.Context
import android.net.Uri
import java.io.File

object Dsd {
    data class Info(val durationMs: Long, val name: String, val sampleRate: Int, val channels: Int)

    fun isDsd(uri: String): Boolean = TODO()
    fun probe(file: File): Info? = TODO()
    fun probeUri(context: Context, uri: Uri): Info? = TODO()
    fun copyToLocal(context: Context, uri: Uri, name: String): File? = TODO()
    fun cacheFile(context: Context, local: File): File = TODO()
    fun convertToWav(local: File, out: File, info: Info): Boolean = TODO()
}
