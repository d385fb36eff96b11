/*
 * Keeps the song library in library.db and publishes it through state flows. scan() runs on a
 * background IO scope: it reads the stored rows, shows them if nothing is shown yet, and gathers
 * candidates from the shared Music folder first and then MediaStore. It reuses each stored song
 * whose size and modified time are unchanged and reads metadata for the rest, then replaces the
 * songs table and both flows. Favorites load from their table on first use and are kept in step by
 * setFavorite.
 */
package com.mivaza.app.data

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.mivaza.app.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The app's `databases/library.db` (the file BackupManager backs up). Each table is created with
 * IF NOT EXISTS on every open, so a table added later (favorites, playlists) needs no version bump
 * and a restored older database gains it too: add its statement to [tables].
 */
class LibraryDb(context: Context) : SQLiteOpenHelper(context, "library.db", null, 1) {
    /**
     * The songs columns are read back by index in Cursor.song, because stored() asks for all
     * columns, so reordering or inserting a column means changing both.
     */
    private val tables = listOf(
        "CREATE TABLE IF NOT EXISTS songs (uri TEXT PRIMARY KEY, title TEXT, artist TEXT, album TEXT," +
            " duration INTEGER, size INTEGER, modified INTEGER, format TEXT, sample_rate INTEGER," +
            " bit_depth INTEGER, channels INTEGER, origin TEXT, artwork TEXT, replay_gain REAL)",
        "CREATE TABLE IF NOT EXISTS favorites (uri TEXT PRIMARY KEY)",
        "CREATE TABLE IF NOT EXISTS playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, cover TEXT)",
        "CREATE TABLE IF NOT EXISTS playlist_songs (playlist INTEGER NOT NULL, uri TEXT NOT NULL, pos INTEGER NOT NULL," +
            " PRIMARY KEY (playlist, uri))",
    )

    /**
     * onCreate runs only for a new file, but onOpen runs on every open, including after a restore;
     * IF NOT EXISTS makes the repeat a no-op for tables already present.
     */
    override fun onCreate(db: SQLiteDatabase) = tables.forEach(db::execSQL)
    override fun onOpen(db: SQLiteDatabase) = tables.forEach(db::execSQL)
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

/** 歌曲库：扫描媒体库与共享 Music 文件夹，存入 library.db，并以状态流发布。 */
class LibraryRepository(private val app: Application) {
    internal val db = LibraryDb(app)
    /**
     * SupervisorJob keeps one failed scan from cancelling the scope, so later scan() calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs
    private val _status = MutableStateFlow(ScanStatus())
    val status: StateFlow<ScanStatus> = _status

    /** 红心歌曲：library.db 的 favorites 表中的歌曲 uri。 */
    private val _favorites by lazy {
        // Runs on the first read of favorites, on the calling thread; after that readers see the
        // flow, not the table, so changes have to go through setFavorite to show up.
        MutableStateFlow(db.readableDatabase.rawQuery("SELECT uri FROM favorites", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() })
    }
    val favorites: StateFlow<Set<String>> get() = _favorites

    /** Adds [uri] to the favorites or removes it. */
    fun setFavorite(uri: String, on: Boolean) {
        val w = db.writableDatabase
        // CONFLICT_IGNORE turns a repeated add into a no-op instead of a primary-key error, and
        // deleting an absent uri removes zero rows.
        if (on) w.insertWithOnConflict("favorites", null, ContentValues().apply { put("uri", uri) }, SQLiteDatabase.CONFLICT_IGNORE)
        else w.delete("favorites", "uri = ?", arrayOf(uri))
        // The set changes after the write, and set plus or minus leaves it unchanged for
        // duplicates, so the flow matches the table.
        _favorites.value = if (on) _favorites.value + uri else _favorites.value - uri
    }

    /** Shows the stored songs at once, then scans again; a call while a scan runs is ignored. */
    fun scan() {
        if (job?.isActive == true) return
        job = scope.launch {
            val before = stored()
            // Only an empty list is filled early; on later scans the current list stays until the
            // new one is ready.
            if (_songs.value.isEmpty()) _songs.value = before
            _status.value = ScanStatus(running = true, message = app.getString(R.string.scan_running, 0))
            val known = before.associateBy { it.uri }
            val found = ArrayList<Song>()
            val failures = ArrayList<String>()
            for ((base, file) in candidates()) {
                // An unchanged file (same size and time) keeps what was read before.
                val old = known[base.uri]?.takeIf { it.size == base.size && it.modified == base.modified }
                // A thrown read error adds the file name, or the uri when there is no readable
                // File, to the failures and leaves the song out.
                val song = old ?: runCatching { MetadataReader.read(app, base, file) }
                    .onFailure { failures += file?.name ?: base.uri }.getOrNull() ?: continue
                found += song
                _status.value = _status.value.copy(imported = found.size, message = app.getString(R.string.scan_running, found.size))
            }
            found.sortBy { it.title.lowercase() }
            // Saved before publishing, so the table and the flow hold the same list; a scan that
            // finds nothing leaves the table empty.
            save(found)
            _songs.value = found
            _status.value = ScanStatus(false, app.getString(R.string.lib_overview, found.size, failures.size), found.size, failures)
        }
    }

    /** MediaStore audio (where a provider answers) and the files of the shared Music folder, each once. */
    private fun candidates(): List<Pair<Song, File?>> {
        // Keyed by file path, so a file seen in the Music folder and again in MediaStore is listed
        // once; insertion order puts folder files first, then MediaStore rows in cursor order.
        val byPath = LinkedHashMap<String, Pair<Song, File?>>()
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        music.walkTopDown().filter { it.isFile && it.extension.lowercase() in MetadataReader.extensions }.forEach { f ->
            byPath[f.absolutePath] = Song(
                Uri.fromFile(f).toString(), f.nameWithoutExtension, "", "", 0, f.length(), f.lastModified(),
                f.extension.lowercase(), origin = "file",
            ) to f
        }
        val projection = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID,
        )
        // Any exception from the MediaStore query is dropped, leaving only the folder files.
        runCatching {
            app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val path = c.getString(7).orEmpty()
                    if (path in byPath || path.substringAfterLast('.').lowercase() !in MetadataReader.extensions) continue
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                    val art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), c.getLong(8))
                    // DATE_MODIFIED is in seconds, so 1_000 becomes 1_000_000 ms, the unit of
                    // File.lastModified; this keeps the unchanged-file check comparable for both
                    // sources.
                    byPath[path] = Song(
                        uri.toString(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(),
                        c.getLong(4), c.getLong(5), c.getLong(6) * 1000, path.substringAfterLast('.').lowercase(),
                        artwork = art.toString(),
                    ) to File(path).takeIf { it.canRead() }
                }
            }
        }
        return byPath.values.toList()
    }

    private fun stored(): List<Song> = db.readableDatabase.query("songs", null, null, null, null, null, "title COLLATE NOCASE")
        .use { c -> generateSequence { if (c.moveToNext()) c.song() else null }.toList() }

    private fun Cursor.song() = Song(
        getString(0), getString(1), getString(2), getString(3), getLong(4), getLong(5), getLong(6), getString(7),
        getInt(8), getInt(9), getInt(10), getString(11), getString(12), if (isNull(13)) null else getFloat(13),
    )

    /** Replaces the stored songs with [songs]: files gone since the last scan drop out. */
    private fun save(songs: List<Song>) {
        val w = db.writableDatabase
        // The delete and all inserts apply together; if anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old rows remain.
        w.beginTransaction()
        try {
            // Clearing first is what drops songs missing from the new list.
            w.delete("songs", null, null)
            for (s in songs) {
                w.insert("songs", null, ContentValues().apply {
                    put("uri", s.uri); put("title", s.title); put("artist", s.artist); put("album", s.album)
                    put("duration", s.duration); put("size", s.size); put("modified", s.modified); put("format", s.format)
                    put("sample_rate", s.sampleRate); put("bit_depth", s.bitDepth); put("channels", s.channels)
                    put("origin", s.origin); put("artwork", s.artwork); put("replay_gain", s.replayGainDb)
                })
            }
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
    }
}
