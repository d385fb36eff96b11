/*
 * Wraps one ExoPlayer built with the Application and republishes its state as a single PlaybackUi
 * snapshot in a StateFlow. The constructor and every listener callback call refresh, which
 * rebuilds the whole snapshot, queue included, and reapplies the ReplayGain volume of the current
 * item. The control methods only call ExoPlayer and rely on those callbacks to update ui. Songs
 * handed to play or addToQueue are also kept in a uri-keyed map, so screens can turn an id back
 * into a Song.
 */
package com.mivaza.app

import android.app.Application
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.mivaza.app.data.Song
import kotlin.math.pow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 应用进程里唯一的播放器：一个 media3 ExoPlayer（主线程创建、主线程调用），
 * 把它的状态整理成 [PlaybackUi] 给界面用。
 */
class PlayerConnection(private val app: Application) {
    private val _ui = MutableStateFlow(PlaybackUi())
    val ui: StateFlow<PlaybackUi> = _ui

    /** 播过 / 加入过队列的歌，按 uri 记：界面据此找当前歌曲（DSD 在这里是转好的 WAV 副本）。 */
    private val known = HashMap<String, Song>()

    internal val player: ExoPlayer = ExoPlayer.Builder(app).build().apply {
        addListener(object : Player.Listener {
            // onEvents delivers a batch of changes together, so a burst of changes costs one
            // refresh.
            override fun onEvents(player: Player, events: Player.Events) = refresh()
            override fun onPlayerError(error: PlaybackException) = refresh()
        })
    }

    /**
     * Fills ui before the first player event, so collectors see connected = true and an empty
     * queue instead of the default PlaybackUi.
     */
    init { refresh() }

    /** 当前播放位置（毫秒）。 */
    val position: Long get() = player.currentPosition

    /** [id] 对应的歌；不认识则为 null。 */
    fun song(id: String?): Song? = id?.let { known[it] }

    /** 从 [song] 开始播放 [list]。 */
    fun play(list: List<Song>, song: Song) {
        list.forEach { known[it.uri] = it }
        // Stored separately because song may not be in list.
        known[song.uri] = song
        // For list [a, b, c] and song b, start is 1 and playback begins at b from 0 ms; if song is
        // not in list, start is -1, only song is queued and the index is coerced to 0.
        val start = list.indexOfFirst { it.uri == song.uri }
        val items = if (start < 0) listOf(song) else list
        player.setMediaItems(items.map { it.mediaItem() }, start.coerceAtLeast(0), 0L)
        player.prepare()
        player.play()
    }

    fun toggle() {
        // In ENDED, playWhenReady can still be true, so that state falls through to the restart
        // path instead of pausing.
        if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
            player.pause()
            return
        }
        // After the queue has ended, seeking to the default position restarts the current item
        // before play.
        if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
        // IDLE, as after an error or before anything was prepared, needs prepare before play can
        // start.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    fun next() {
        player.seekToNextMediaItem()
        recover()
    }

    fun previous() {
        player.seekToPreviousMediaItem()
        recover()
    }

    fun seek(ms: Long) = player.seekTo(ms)

    /** 播放队列里第 [index] 首。 */
    fun playAt(index: Int) {
        // Indexes outside the current queue are ignored.
        if (index !in 0 until player.mediaItemCount) return
        player.seekTo(index, 0L)
        recover()
        // Unlike next and previous, playAt also starts playback.
        player.play()
    }

    fun toggleShuffle() {
        player.shuffleModeEnabled = !player.shuffleModeEnabled
    }

    /** 循环模式轮换：不循环 → 列表循环 → 单曲循环 → 不循环。 */
    fun cycleRepeat() {
        player.repeatMode = nextRepeat(player.repeatMode)
    }

    fun addToQueue(song: Song) {
        known[song.uri] = song
        player.addMediaItem(song.mediaItem())
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
    }

    /** 把队列第 [from] 项挪到 [to]。 */
    fun move(from: Int, to: Int) {
        val n = player.mediaItemCount
        // Both ends must lie inside the queue, so with 3 items move(2, 3) is ignored.
        if (from !in 0 until n || to !in 0 until n) return
        player.moveMediaItem(from, to)
    }

    fun remove(index: Int) {
        if (index in 0 until player.mediaItemCount) player.removeMediaItem(index)
    }

    /** 出错后换歌时重新准备，免得停在出错状态。 */
    private fun recover() {
        if (player.playerError != null || player.playbackState == Player.STATE_IDLE) player.prepare()
    }

    private fun refresh() {
        val item = player.currentMediaItem
        val meta = item?.mediaMetadata
        // The volume is reapplied on every refresh from the current item's extras; a missing
        // replayGainDb key gives null and so volume 1.
        player.volume = replayGainVolume(meta?.extras?.takeIf { it.containsKey("replayGainDb") }?.getFloat("replayGainDb"))
        val state = player.playbackState
        _ui.value = PlaybackUi(
            connected = true,
            id = item?.mediaId,
            title = meta?.title?.toString().orEmpty(),
            artist = meta?.artist?.toString().orEmpty(),
            playing = player.playWhenReady && (state == Player.STATE_READY || state == Player.STATE_BUFFERING),
            duration = player.duration.takeIf { it > 0 } ?: 0L,
            shuffle = player.shuffleModeEnabled,
            repeat = player.repeatMode,
            error = player.playerError?.let { it.message ?: it.errorCodeName },
            queue = (0 until player.mediaItemCount).map { i ->
                val m = player.getMediaItemAt(i)
                QueueItem(m.mediaId, m.mediaMetadata.title?.toString().orEmpty(), m.mediaMetadata.artist?.toString().orEmpty())
            },
        )
    }

    companion object {
        /**
         * Any mode other than OFF or ALL maps to OFF, which keeps the cycle closed.
         */
        fun nextRepeat(mode: Int): Int = when (mode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }

        /** ReplayGain（dB）换成音量：-6 dB 约 0.5；增益为正也不超过 1；没有标签则 1。 */
        fun replayGainVolume(db: Float?): Float =
            if (db == null) 1f else 10.0.pow(db / 20.0).toFloat().coerceIn(0f, 1f)
    }
}
