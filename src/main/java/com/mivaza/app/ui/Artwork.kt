/*
 * Shows a song's cover as a rounded, cropped image, or draws a vinyl-record placeholder when no
 * bitmap is available. The bitmap is loaded off the main thread, trying CoverStore first and
 * falling back to ArtworkStore. The load restarts whenever the song URI, the requested size or
 * CoverStore's revision changes. A null song never loads anything, so it always gets the
 * placeholder.
 */
package com.mivaza.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mivaza.app.data.CoverStore
import com.mivaza.app.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Artwork(
    song: Song?,
    modifier: Modifier = Modifier,
    radius: Int = 24,
    requestPx: Int = 160
) {
    val context = LocalContext.current
    // Collecting the revision as state makes it a key below, so a change in CoverStore reloads the
    // cover.
    val coverRevision by CoverStore.revision.collectAsState()
    val bitmap by produceState<Bitmap?>(null, song?.uri, requestPx, coverRevision) {
        // Clearing first means the previous song's cover isn't shown while the new one loads.
        value = null
        song?.let {
            value = withContext(Dispatchers.IO) {
                CoverStore.decode(context.applicationContext, it.uri, requestPx)
                    ?: ArtworkStore.load(context.applicationContext, it, requestPx)
            }
        }
    }
    val accent = MaterialTheme.colorScheme.primary
    val container = MaterialTheme.colorScheme.primaryContainer

    // Both branches share this clip, so the image and the placeholder get the same rounded
    // corners.
    val clipped = modifier.clip(RoundedCornerShape(radius.dp))

    if (bitmap != null) {
        Image(
            bitmap = bitmap!!.asImageBitmap(),
            contentDescription = song?.let { "${it.album} 封面" },
            modifier = clipped,
            contentScale = ContentScale.Crop
        )
    } else {
        // Record-style placeholder drawn when no cover is available
        Canvas(
            modifier = clipped
                .background(
                    Brush.linearGradient(
                        listOf(container, accent.copy(alpha = .15f))
                    )
                )
        ) {
            val center = Offset(size.width * .5f, size.height * .5f)
            // On a 200 px square, the record is 70 px in radius.
            val outerRadius = size.minDimension * .35f

            drawCircle(
                color = accent.copy(alpha = .85f),
                radius = outerRadius,
                center = center
            )

            // Five grooves at 0.89, 0.78, 0.67, 0.56 and 0.45 of the outer radius.
            for (i in 1..5) {
                drawCircle(
                    color = container.copy(alpha = .22f),
                    radius = (1f - i * .11f) * outerRadius,
                    center = center,
                    style = Stroke(width = size.minDimension * .003f)
                )
            }

            // The label takes 24% of the record's radius, and the spindle hole above it takes
            // 5.5%.
            drawCircle(
                color = container,
                radius = outerRadius * .24f,
                center = center
            )
            drawCircle(
                color = accent,
                radius = outerRadius * .055f,
                center = center
            )
        }
    }
}
