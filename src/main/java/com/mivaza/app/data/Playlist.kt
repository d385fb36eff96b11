/*
 * Immutable value holding a playlist's id, name, optional cover and count.
 */
package com.mivaza.app.data

data class Playlist(val id: Long, val name: String, val cover: String?, val count: Int)
