/*
 * Unpacks the chosen backup on the IO dispatcher. A long toast then says either to fully restart
 * the app or that the restore failed.
 */
package com.mivaza.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.mivaza.app.data.BackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 解包所选备份 → 提示重启生效 */
internal suspend fun restoreBackup(context: Context, uri: Uri) {
    val ok = withContext(Dispatchers.IO) { BackupManager.restore(context, uri) }
    Toast.makeText(
        context,
        if (ok) "备份已解包 · 完全退出并重新打开应用后生效" else "备份恢复失败（包不完整或不是本应用的备份）",
        Toast.LENGTH_LONG
    ).show()
}
