package com.mivaza.app

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.mivaza.app.data.BackupManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Export a backup to [uri] on IO, reporting the result in Chinese. */
suspend fun createBackupAndReport(context: Context, uri: Uri) {
    Toast.makeText(context, "正在打包备份…", Toast.LENGTH_SHORT).show()
    // The toasts stay outside withContext so they run on the caller's thread. Only the export
    // moves to IO.
    val ok = withContext(Dispatchers.IO) { BackupManager.export(context, uri) }
    Toast.makeText(
        context,
        if (ok) "备份已导出" else "备份导出失败（目标不可写或数据库正忙）",
        Toast.LENGTH_LONG,
    ).show()
}
