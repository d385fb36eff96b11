/*
 * Copies the app's database, three preference files and the lyrics and cover folders into a zip
 * and stages them back from one, in two phases. export builds a list of zip paths and source files
 * from a cache staging folder, then writes meta.json followed by each listed file. restore only
 * extracts permitted entries into a staging folder under filesDir and writes the marker.
 * applyPendingRestore must run on a later call; it copies staged files over the live ones,
 * choosing dataDir or filesDir from each path's first segment.
 */
package com.mivaza.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 整库备份与还原。
 *
 *   1. export 把数据库快照、偏好、歌词库与封面库打包成 zip；
 *   2. restore 把清单内的文件解压到 `filesDir/restore-pending/`，写一个
 *      `filesDir/pending-restore.flag` 标记；
 *   3. [applyPendingRestore] 把暂存目录里的文件复制到正式路径，再删除暂存目录与标记。
 */
object BackupManager {

    /**
     * Zip entry names double as paths relative to dataDir, so the same string locates a file on
     * export and its destination on restore.
     */
    private const val META_ENTRY = "meta.json"
    private const val DB_ENTRY = "databases/library.db"
    private const val PREFS_SETTINGS = "shared_prefs/settings.xml"
    private const val PREFS_EQ = "shared_prefs/eq.xml"
    private const val PREFS_IMPORTS = "shared_prefs/imports.xml"

    private const val STAGE_DIR = "restore-pending"
    private const val MARKER = "pending-restore.flag"

    /**
     * 把当前库 + 偏好 + 歌词库 + 封面库打包到 [target]。
     * 返回是否成功；暂存目录在结束时清理。
     */
    fun export(context: Context, target: Uri): Boolean {
        return runCatching {
            val staging = File(context.cacheDir, "backup-staging")
            // Clears anything left from an earlier export before the new snapshot is written.
            staging.deleteRecursively()
            staging.mkdirs()
            try {
                // 1) 数据库文件：优先 VACUUM INTO 快照，失败则直接复制主库。
                val dbSnapshot = File(staging, "library.db")
                // Any exception from the snapshot counts as false; then the live database is
                // copied instead, and if that file is missing copyTo throws, so export returns
                // false.
                val snapshotOk = runCatching { snapshotDatabase(context, dbSnapshot) }.getOrDefault(false)
                val dbFile = File(context.dataDir, DB_ENTRY)
                if (!snapshotOk || !dbSnapshot.isFile) {
                    dbFile.copyTo(dbSnapshot, overwrite = true)
                }
                val files = ArrayList<Pair<String, File>>()
                // An empty or absent snapshot is left out rather than packed as a zero-length
                // database.
                if (dbSnapshot.isFile && dbSnapshot.length() > 0) {
                    files += DB_ENTRY to dbSnapshot
                }
                // 2) SharedPreferences
                listOf(PREFS_SETTINGS, PREFS_EQ, PREFS_IMPORTS).forEach { relPath ->
                    val f = File(context.dataDir, relPath)
                    if (f.isFile) files += relPath to f
                }
                // 3) 歌词库、封面库以及歌单封面。
                collectZip(files, "lyrics", File(context.filesDir, "lyrics"))
                collectZip(files, "covers", File(context.filesDir, "covers"))
                collectZip(files, "playlist-covers", File(context.filesDir, "playlist-covers"))

                // A null output stream raises an error, which runCatching turns into a false
                // result; meta.json always comes first, and its files count matches the entries
                // that follow.
                context.contentResolver.openOutputStream(target)?.use { os ->
                    ZipOutputStream(os.buffered()).use { zip ->
                        zip.putNextEntry(ZipEntry(META_ENTRY))
                        zip.write(
                            JSONObject()
                                .put("app", "local-music")
                                .put("format", 2)
                                .put("versionName", versionName(context))
                                .put("created", System.currentTimeMillis())
                                .put("files", files.size)
                                .toString()
                                .toByteArray(Charsets.UTF_8),
                        )
                        zip.closeEntry()
                        for ((relPath, src) in files) {
                            zip.putNextEntry(ZipEntry(relPath))
                            src.inputStream().use { it.copyTo(zip) }
                            zip.closeEntry()
                        }
                    }
                } ?: error("无法打开备份目标")
            } finally {
                staging.deleteRecursively()
            }
        }.isSuccess
    }

    /**
     * Adds every file under dir, at any depth, as prefix plus its relative path; a missing folder
     * adds nothing.
     */
    private fun collectZip(into: MutableList<Pair<String, File>>, prefix: String, dir: File) {
        if (!dir.isDirectory) return
        for (f in dir.walkTopDown().filter { it.isFile }) {
            // Forward slashes keep names like covers/a/b.jpg matching the prefixes restore accepts
            // on any platform.
            val rel = f.relativeTo(dir).invariantSeparatorsPath
            into += "$prefix/$rel" to f
        }
    }

    /** 用 `VACUUM INTO` 拷一份快照；返回快照是否成功写出。 */
    private fun snapshotDatabase(context: Context, out: File): Boolean {
        val src = File(context.dataDir, DB_ENTRY)
        if (!src.isFile) return false
        if (out.exists()) out.delete()
        // Doubling each single quote keeps the path inside the SQL string literal, so a path a'b
        // becomes a''b.
        val path = out.absolutePath.replace("'", "''")  // 防御性转义
        SQLiteDatabase.openDatabase(
            src.absolutePath, null, SQLiteDatabase.OPEN_READONLY,
        ).use { db ->
            db.execSQL("VACUUM INTO '$path'")
        }
        // Success means a non-empty file was written, not merely that the statement ran.
        return out.isFile && out.length() > 0L
    }

    /**
     * A lookup failure or a null versionName both yield an empty string, so export never fails
     * here.
     */
    private fun versionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    /**
     * 把 [source] 的备份解压到 `filesDir/restore-pending/`，并写入 [MARKER]。
     * 实际落地到正式路径的步骤由 [applyPendingRestore] 完成。
     */
    fun restore(context: Context, source: Uri): Boolean = runCatching {
        val stage = File(context.filesDir, STAGE_DIR)
        // Wiping the stage first stops files from an earlier restore from being applied together
        // with this one.
        stage.deleteRecursively()
        stage.mkdirs()
        var written = 0
        context.contentResolver.openInputStream(source)?.use { raw ->
            ZipInputStream(raw.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (entry.isDirectory) { zip.closeEntry(); continue }
                    // Backslashes become slashes so the prefix and meta checks also match names
                    // written with Windows separators.
                    val name = entry.name.replace('\\', '/')
                    if (name == META_ENTRY) { zip.closeEntry(); continue }
                    // Entries outside allowedPrefixes, such as other files in dataDir, are skipped
                    // and never counted.
                    if (allowedPrefixes.none { name.startsWith(it) }) {
                        zip.closeEntry(); continue
                    }
                    val target = File(stage, name).canonicalFile
                    // Resolving the canonical path skips entries like lyrics/../../x that would
                    // land outside the stage folder.
                    if (!target.path.startsWith(stage.canonicalPath + File.separator)) {
                        zip.closeEntry(); continue
                    }
                    target.parentFile?.mkdirs()
                    // zip.copyTo reads only the current entry, stopping at its end.
                    FileOutputStream(target).use { out -> zip.copyTo(out) }
                    written++
                    zip.closeEntry()
                }
            }
        } ?: error("无法打开备份文件")
        // A package holding only meta.json or only skipped entries throws here, and the handler
        // below removes the stage and marker.
        if (written == 0) {
            error("备份包里没有可恢复的文件")
        }
        // The marker is written only after all entries are staged; hasPendingRestore checks only
        // that it exists, not its timestamp.
        File(context.filesDir, MARKER).writeText(System.currentTimeMillis().toString())
        true
    }.getOrElse { _ ->
        File(context.filesDir, STAGE_DIR).deleteRecursively()
        File(context.filesDir, MARKER).delete()
        false
    }

    fun hasPendingRestore(context: Context): Boolean = File(context.filesDir, MARKER).isFile

    /**
     * 把暂存目录里的文件复制到正式路径，随后删除暂存目录与标记。
     */
    fun applyPendingRestore(context: Context) {
        val stage = File(context.filesDir, STAGE_DIR)
        val marker = File(context.filesDir, MARKER)
        // Both the marker and the stage folder must exist; otherwise nothing is touched.
        if (!marker.isFile || !stage.isDirectory) return
        runCatching {
            // 库 + 偏好：放进 dataDir
            val dataDir = File(context.dataDir, "databases")
            dataDir.mkdirs()
            // 清理旧库及其 -journal / -wal / -shm 残留；备份里没有库时保留旧库
            if (File(stage, DB_ENTRY).isFile) listOf("", "-journal", "-wal", "-shm").forEach { suffix ->
                File(dataDir, "library.db$suffix").delete()
            }
            // Files under databases/ and shared_prefs/ go to dataDir; all others, such as
            // lyrics/a/b.lrc, go to filesDir at the same relative path.
            stage.walkTopDown().filter { it.isFile }.forEach { f ->
                val rel = f.relativeTo(stage).invariantSeparatorsPath
                val dest = when {
                    rel.startsWith("databases/") -> File(context.dataDir, rel)
                    rel.startsWith("shared_prefs/") -> File(context.dataDir, rel)
                    else -> File(context.filesDir, rel)
                }
                dest.parentFile?.mkdirs()
                // Overwriting replaces the live file in place; live files absent from the backup
                // are left as they are.
                f.copyTo(dest, overwrite = true)
            }
        }.onSuccess {
            // A copy that throws keeps the stage and marker, so the next start applies it again.
            stage.deleteRecursively()
            marker.delete()
        }
    }

    /** 仅允许恢复这些路径前缀下的文件。 */
    private val allowedPrefixes = listOf(
        "databases/", "shared_prefs/", "lyrics/", "covers/", "playlist-covers/",
    )
}
