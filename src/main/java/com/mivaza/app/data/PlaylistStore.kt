/*
 * Stores playlists in the library.db tables, reading and writing through the LibraryDb that the
 * application's LibraryRepository holds. Every mutating call bumps revision afterwards, so
 * observers can query list or songs again. importCover copies an image into app storage, and
 * setCover then attaches that relative path to a playlist row, or, for a null target, to the
 * favorites card through the settings.
 */
package com.mivaza.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.mivaza.app.LocalMusicApplication
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 歌单：存于 library.db 的 playlists / playlist_songs 两表；封面图片复制到 `filesDir/playlist-covers/`，
 * 以相对 filesDir 的路径记在歌单上（红心歌曲卡片的封面记在设置里）。每次改动递增 [revision]。
 */
object PlaylistStore {
    private const val KEY_FAVORITES_COVER = "favoritesCover"
    /**
     * Incremented on each mutating call, even when no row changed, such as adding a song already
     * present.
     */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision

    /**
     * Requires the application to be LocalMusicApplication; opening the database runs
     * LibraryDb.onOpen, which ensures the playlist tables exist.
     */
    private fun db(context: Context): SQLiteDatabase =
        (context.applicationContext as LocalMusicApplication).library.db.writableDatabase

    private fun changed() { _revision.value++ }

    /** 所有歌单（按创建先后），各带歌曲数。 */
    fun list(context: Context): List<Playlist> = db(context).rawQuery(
        "SELECT p.id, p.name, p.cover, (SELECT COUNT(*) FROM playlist_songs s WHERE s.playlist = p.id)" +
            " FROM playlists p ORDER BY p.id", null,
    ).use { c -> generateSequence { if (c.moveToNext()) Playlist(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3)) else null }.toList() }

    /** 新建歌单，返回其 id；空白名字不接受，返回 null。 */
    fun create(context: Context, name: String): Long? {
        if (name.isBlank()) return null
        // insert returns -1 on failure, which becomes null; the name is stored trimmed.
        val id = db(context).insert("playlists", null, ContentValues().apply { put("name", name.trim()) })
        changed()
        return id.takeIf { it >= 0 }
    }

    /** 改名；空白名字不接受，返回 false。 */
    fun rename(context: Context, id: Long, name: String): Boolean {
        if (name.isBlank()) return false
        db(context).update("playlists", ContentValues().apply { put("name", name.trim()) }, "id = ?", arrayOf(id.toString()))
        changed()
        return true
    }

    /** 删除歌单与它的歌曲条目（歌曲本身不动）。 */
    fun delete(context: Context, id: Long) {
        val db = db(context)
        // Entries go first, since no foreign key ties them to the playlist row and they would
        // otherwise stay behind.
        db.delete("playlist_songs", "playlist = ?", arrayOf(id.toString()))
        db.delete("playlists", "id = ?", arrayOf(id.toString()))
        changed()
    }

    /** 把歌曲加到歌单末尾；已在其中则不变。 */
    fun add(context: Context, id: Long, songUri: String) {
        // The aggregate SELECT yields one row even for an empty playlist, so the first song gets
        // pos 1 (NULL becomes 0, plus 1), and positions 1, 2, 5 give 6. INSERT OR IGNORE on the
        // (playlist, uri) key keeps a song only once.
        db(context).execSQL(
            "INSERT OR IGNORE INTO playlist_songs (playlist, uri, pos)" +
                " SELECT ?, ?, COALESCE(MAX(pos), 0) + 1 FROM playlist_songs WHERE playlist = ?",
            arrayOf<Any>(id, songUri, id),
        )
        changed()
    }

    fun remove(context: Context, id: Long, songUri: String) {
        // Removing leaves a gap in pos; ordering by pos still holds.
        db(context).delete("playlist_songs", "playlist = ? AND uri = ?", arrayOf(id.toString(), songUri))
        changed()
    }

    /** 歌单中歌曲的 uri，按加入先后。 */
    fun songs(context: Context, id: Long): List<String> = db(context).rawQuery(
        "SELECT uri FROM playlist_songs WHERE playlist = ? ORDER BY pos", arrayOf(id.toString()),
    ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** 把图片复制进 `filesDir/playlist-covers/`，返回相对 filesDir 的路径；读不到时返回 null。 */
    fun importCover(context: Context, uri: Uri): String? = runCatching {
        val dir = File(context.filesDir, "playlist-covers").apply { mkdirs() }
        val out = File(dir, "cover-${System.currentTimeMillis()}.img")
        // copyTo returns the byte count; null means the resolver gave no stream and 0 means an
        // empty source, and both delete the output file.
        val copied = context.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } }
        if (copied == null || copied == 0L) { out.delete(); null } else "playlist-covers/${out.name}"
    }.getOrNull()

    /** 把 [rel] 设为歌单 [target] 的封面；[target] 为 null 时设给红心歌曲卡片。 */
    fun setCover(context: Context, target: Long?, rel: String) {
        if (target == null) {
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(KEY_FAVORITES_COVER, rel).apply()
        } else {
            db(context).update("playlists", ContentValues().apply { put("cover", rel) }, "id = ?", arrayOf(target.toString()))
        }
        changed()
    }

    fun favoritesCover(context: Context): String? =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(KEY_FAVORITES_COVER, null)
}
