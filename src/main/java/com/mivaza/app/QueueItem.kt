package com.mivaza.app

/** One row of the play queue: the song's uri (its media id), title and artist. */
data class QueueItem(val id: String, val title: String, val artist: String)
