/*
 * Shows a single-line, full-width banner: an icon, a small gap and the message, all in one tint,
 * on a rounded wash of that tint at 12 % opacity. Padding and sizes come from the shared spacing
 * and radius tokens.
 */
package com.dramenia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import com.dramenia.theme.LiquidRadii
import com.dramenia.theme.LiquidSpacing

/** A one-line status banner: [icon] and [message] in [tint] on a faint wash of the same colour. */
@Composable
fun LiquidStatusBanner(message: String, icon: ImageVector, tint: Color) {
    Row(
        Modifier.fillMaxWidth()
            .background(tint.copy(alpha = 0.12f), RoundedCornerShape(LiquidRadii.small))
            .padding(horizontal = LiquidSpacing.item, vertical = LiquidSpacing.inline),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so screen readers announce only the message. The
        // icon is sized by the card spacing token.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(LiquidSpacing.card))
        Spacer(Modifier.width(LiquidSpacing.inline))
        // Long messages are cut to one line with an ellipsis rather than growing the banner.
        Text(message, color = tint, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
