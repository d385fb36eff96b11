/*
 * Plays a DSD song through a WAV copy: on the IO dispatcher it copies the song locally, probes it
 * and converts it to a cached WAV file. It then replaces the song in the queue, starts playback
 * and opens the player from the song card's bounds.
 */
package com.mivaza.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.mivaza.app.data.Dsd
import com.mivaza.app.data.Song
import com.mivaza.app.ui.PlayerRevealOrigin
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** DSD 播放：拷贝到本地并转码为 WAV，替换列表中的同一首后播放并打开播放器 */
internal suspend fun playSongFromList(
    context: Context,
    song: Song,
    player: PlayerConnection,
    list: List<Song>,
    playerOrigin: MutableState<Rect?>,
    playerOpen: MutableState<Boolean>,
) {
    // Any exception or step that returns null gives null, so the failure toast shows and the
    // player is left untouched.
    val wav: File? = withContext(Dispatchers.IO) {
        runCatching {
            val uri = Uri.parse(song.uri)
            // A blank title falls back to "dsd", and a long title is cut to 40 characters before
            // the extension is added.
            val title = (song.title.ifBlank { "dsd" }).take(40)
            // Only a URI ending in .dff (in any case) keeps .dff; every other URI is named .dsf.
            val ext = if (song.uri.lowercase().endsWith(".dff")) ".dff" else ".dsf"
            val local = Dsd.copyToLocal(context, uri, "$title$ext") ?: return@runCatching null
            val info = Dsd.probe(local) ?: return@runCatching null
            val cache = Dsd.cacheFile(context, local)
            // 已有非空缓存则直接复用
            if (cache.isFile && cache.length() > 0) return@runCatching cache
            // If the conversion returns false, the result is null rather than the cache file.
            if (!Dsd.convertToWav(local, cache, info)) null else cache
        }.getOrNull()
    }
    if (wav == null) {
        Toast.makeText(context, context.getString(R.string.toast_dsd_failed), Toast.LENGTH_LONG).show()
        return
    }
    val target = song.copy(
        uri = Uri.fromFile(wav).toString(),
        format = "wav",
        sampleRate = Dsd.OUT_RATE,
        bitDepth = 24,
    )
    // Every entry with the picked song's URI is swapped, so the converted copy plays in that
    // position.
    val queue = list.map { if (it.uri == song.uri) target else it }
    player.play(queue, target)
    // The lookup uses the original song URI, not the WAV URI.
    playerOrigin.value = PlayerRevealOrigin.cardBounds[song.uri]
    playerOpen.value = true
}
