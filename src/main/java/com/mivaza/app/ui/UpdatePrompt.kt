/*
 * Shows a found app update inside a blurred glass panel: a header with the release tag, a summary
 * line that adds the size in whole MiB when known, the release notes, and any error banner. The
 * composable keeps no state of its own. The caller owns the download flag, progress, byte counts
 * and error, and recomposes it as they change. Button taps go back through onUpdate and onDismiss.
 * While downloading, the two buttons give way to a spinner with a text readout, and a linear bar
 * appears at the bottom.
 */
package com.mivaza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.dramenia.theme.LiquidSpacing
import com.dramenia.ui.LiquidStatusBanner
import com.mivaza.app.R
import com.mivaza.app.data.UpdateChecker
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Progress is read as a fraction from 0 to 1: it is multiplied by 100 for the percent text and
 * passed directly to the linear bar. The byte counts are only used for the MiB readout while
 * downloading.
 */
@Composable
fun UpdatePrompt(
    backdrop: LayerBackdrop,
    update: UpdateChecker.Update,
    downloading: Boolean,
    progress: Float,
    downloadedBytes: Long,
    totalBytes: Long,
    error: String?,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = MiuixTheme.colorScheme
    GlassPanel(
        backdrop = backdrop,
        shape = RoundedCornerShape(28.dp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = LiquidSpacing.page),
        blurRadius = 20.dp,
        lensHeight = 30.dp,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(LiquidSpacing.page),
        ) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Rounded.SystemUpdate,
                    contentDescription = null,
                    tint = c.primary,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.width(LiquidSpacing.inline))
                Text(
                    text = stringResource(R.string.update_found, update.tag),
                    style = MiuixTheme.textStyles.title4,
                )
            }
            Spacer(Modifier.height(LiquidSpacing.tight))
            // Notes
            val notesText = buildString {
                append(stringResource(R.string.update_note_outdated))
                // A size of zero or less is treated as unknown and left out. Integer division
                // truncates, so 15,728,640 bytes shows as 15, while 500,000 bytes shows as 0.
                if (update.sizeBytes > 0) {
                    append(stringResource(R.string.update_note_size, update.sizeBytes / 1024 / 1024))
                }
                append(stringResource(R.string.update_note_install))
            }
            Text(
                text = notesText,
                style = MiuixTheme.textStyles.body2,
                color = c.onSurfaceVariantSummary,
            )
            // Blank notes add neither the text nor its spacer. Long notes are cut at six lines
            // with an ellipsis.
            if (update.notes.isNotBlank()) {
                Spacer(Modifier.height(LiquidSpacing.inline))
                Text(
                    text = update.notes,
                    style = MiuixTheme.textStyles.footnote1,
                    color = c.onSurfaceVariantSummary,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The banner depends only on error being non-null, so it can appear next to either the
            // buttons or the progress row.
            if (error != null) {
                Spacer(Modifier.height(LiquidSpacing.inline))
                LiquidStatusBanner(
                    message = error,
                    icon = Icons.Rounded.CloudDownload,
                    tint = c.error,
                )
            }
            Spacer(Modifier.height(LiquidSpacing.item))
            // Buttons / progress
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // During a download the Later and Download-and-install buttons are not composed at
                // all, so the user cannot dismiss the prompt or start the download again until the
                // caller clears the flag.
                if (downloading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(LiquidSpacing.inline))
                    val pctText = buildString {
                        append(stringResource(R.string.update_downloading) + " ")
                        // The percentage is truncated, not rounded: a progress of 0.999 reads 99%,
                        // and only exactly 1.0 reads 100%.
                        append("${(progress * 100).toInt()}%")
                        // When the total length is unknown (zero or less), only the percentage is
                        // shown. With 5,242,880 of 20,971,520 bytes, the format string gets 5 and
                        // 20.
                        if (totalBytes > 0) {
                            append(
                                stringResource(
                                    R.string.update_progress_mb,
                                    downloadedBytes / 1024 / 1024,
                                    totalBytes / 1024 / 1024,
                                )
                            )
                        }
                    }
                    // The weight lets the readout take all width left after the spinner, so a long
                    // string stays on its own row space.
                    Text(
                        text = pctText,
                        style = MiuixTheme.textStyles.footnote1,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    TextButton(
                        onClick = onDismiss,
                    ) {
                        Text(stringResource(R.string.update_later))
                    }
                    // This weighted spacer pushes the install button to the right edge and keeps
                    // Later at the left.
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = onUpdate,
                    ) {
                        Text(stringResource(R.string.update_download_install))
                    }
                }
            }
            if (downloading) {
                Spacer(Modifier.height(LiquidSpacing.tight))
                // Passing progress as a lambda lets the bar read the current value when it draws.
                LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
            }
        }
    }
}
