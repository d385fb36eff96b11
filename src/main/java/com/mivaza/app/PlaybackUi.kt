/*
 * Holds one immutable snapshot of player state for display; the defaults describe a disconnected,
 * stopped player with an empty queue.
 */
package com.mivaza.app

data class PlaybackUi(
    val connected: Boolean = false,
    val id: String? = null,
    val title: String = "",
    val artist: String = "",
    val playing: Boolean = false,
    val duration: Long = 0,
    val shuffle: Boolean = false,
    val repeat: Int = 0,
    val error: String? = null,
    val queue: List<QueueItem> = emptyList(),
)
