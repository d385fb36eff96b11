/*
 * Draws a full-size backdrop from a song's cover art, blurred and tinted by the art's average
 * colour. A produceState coroutine loads the cover on the IO dispatcher and samples a grid of
 * pixels for a mean colour, grayscale in monochrome mode. It then publishes the bitmap and that
 * colour as one pair. The layout stacks the colour fill, the desaturated, enlarged and blurred
 * image, and a black vertical gradient on top; with no art, a flat dark fill replaces the first
 * two layers.
 */
package com.mivaza.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mivaza.app.data.CoverStore
import com.mivaza.app.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PlayerBackdrop(song: Song?, modifier: Modifier = Modifier, monochrome: Boolean = false) {
    val context = LocalContext.current

    // Reloads when the song's uri or the monochrome flag changes; until a load finishes, null art
    // shows the plain placeholder background.
    val art by produceState<Pair<ImageBitmap, Color>?>(initialValue = null, song?.uri, monochrome) {
        value = withContext(Dispatchers.IO) {
            if (song == null) {
                null
            } else {
                // ArtworkStore is tried only when CoverStore returns null; if both return null,
                // the whole result is null and the placeholder branch is shown.
                val bitmap = CoverStore.decode(context.applicationContext, song.uri, 384)
                    ?: ArtworkStore.load(context.applicationContext, song, 384)

                bitmap?.let { loaded ->
                    // Average colour over a coarse grid of sampled pixels
                    var rTotal = 0L
                    var gTotal = 0L
                    var bTotal = 0L
                    var count = 0
                    // The same step is used on both axes, so a 384-wide image samples every 24th
                    // pixel, giving 16 columns; a taller image gets more rows. Widths under 16
                    // give step 1, so every pixel is read.
                    val step = (loaded.width / 16).coerceAtLeast(1)

                    for (y in 0 until loaded.height step step) {
                        for (x in 0 until loaded.width step step) {
                            val color = loaded.getPixel(x, y)
                            // Channels are taken by shifting the packed ARGB int and alpha is
                            // ignored. Long totals keep the sums from overflowing on large
                            // bitmaps.
                            rTotal += (color shr 16) and 0xFF
                            gTotal += (color shr 8) and 0xFF
                            bTotal += color and 0xFF
                            count += 1
                        }
                    }

                    // Count is zero only when the bitmap has no width or height, and black is used
                    // then.
                    val average = if (count == 0) {
                        Color.Black
                    } else if (monochrome) {
                        // The luma weights are applied to channel means that integer division has
                        // already truncated, then scaled to 0..1.
                        val gray = (0.2126f * (rTotal / count).toFloat() +
                            0.7152f * (gTotal / count).toFloat() +
                            0.0722f * (bTotal / count).toFloat()) / 255f
                        Color(gray, gray, gray)
                    } else {
                        Color(
                            red = (rTotal / count) / 255f,
                            green = (gTotal / count) / 255f,
                            blue = (bTotal / count) / 255f
                        )
                    }
                    loaded.asImageBitmap() to average
                }
            }
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val currentArt = art
        if (currentArt != null) {
            Box(Modifier.fillMaxSize().background(currentArt.second))
            // A saturation of 0 turns the image fully grey, while 0.42 keeps part of its colour.
            val grayscale = ColorMatrix().apply { setToSaturation(if (monochrome) 0f else 0.42f) }
            Image(
                bitmap = currentArt.first,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { scaleX = 1.30f; scaleY = 1.30f }
                    .blur(radius = 20.dp, edgeTreatment = BlurredEdgeTreatment.Rectangle),
                contentScale = ContentScale.Crop,
                colorFilter = ColorFilter.colorMatrix(grayscale)
            )
        } else {
            Box(Modifier.fillMaxSize().background(if (monochrome) Color(0xFF0A0A0A) else Color(0xFF101014)))
        }
        // This gradient is drawn last in both branches. Its monochrome alphas are much higher, so
        // that backdrop ends up darker.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.00f to Color.Black.copy(alpha = if (monochrome) 0.86f else 0.42f),
                        0.35f to Color.Black.copy(alpha = if (monochrome) 0.74f else 0.18f),
                        0.62f to Color.Black.copy(alpha = if (monochrome) 0.76f else 0.22f),
                        1.00f to Color.Black.copy(alpha = if (monochrome) 0.90f else 0.55f)
                    )
                )
        )
    }
}
