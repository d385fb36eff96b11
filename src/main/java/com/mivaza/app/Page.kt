/*
 * Defines the four navigation pages, each pairing a string resource used as its title with a
 * rounded Material icon.
 */
package com.mivaza.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** 四页：歌曲库 / 歌单库 / 红心歌曲 / 设置 */
internal enum class Page(val titleRes: Int, val icon: ImageVector) {
    /**
     * Entries are listed in the order Library, Playlists, Favorites, Settings, which sets their
     * ordinal and order in `entries`.
     */
    Library(R.string.nav_library, Icons.Rounded.LibraryMusic),
    Playlists(R.string.nav_playlists, Icons.Rounded.QueueMusic),
    Favorites(R.string.nav_favorites, Icons.Rounded.Favorite),
    Settings(R.string.nav_settings, Icons.Rounded.Settings),
}
