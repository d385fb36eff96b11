/*
 * Adds the settings row that opens the system picker for several documents at once. It passes the
 * chosen uris and the current song library to importLrcFiles on the state's scope.
 */
package com.mivaza.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 设置页「导入 LRC 歌词」：多选 .lrc 文件，按文件名配到歌曲，结果以 toast 报告。 */
@Composable
internal fun LrcImportRow(state: MainState) {
    val context = LocalContext.current
    // Cancelling the picker gives an empty list, which skips the import entirely.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // 结果在主线程上 toast
        if (uris.isNotEmpty()) state.scope.launch(Dispatchers.Main) { importLrcFiles(context, uris, state.songs) }
    }
    SettingsRow(stringResource(R.string.settings_import_lrc), stringResource(R.string.settings_import_lrc_sub), onClick = { picker.launch(arrayOf("*/*")) })
}
