package com.mivaza.app.ui

import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.dramenia.glass.glassSurfaceTint
import com.dramenia.glass.liquidGlass
import com.mivaza.app.R
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.min

/** Minimum time between two tick haptics. */
private const val TICK_THROTTLE_MS = 45L

/** Glass tint presets for the click wheel. */
internal val WheelGlassTints: List<WheelTint> = listOf(
    WheelTint(R.string.wheel_tint_default, null, 1f),
    WheelTint(R.string.wheel_tint_red, 0f, 0.55f),
    WheelTint(R.string.wheel_tint_orange, 28f, 0.55f),
    WheelTint(R.string.wheel_tint_yellow, 52f, 0.55f),
    WheelTint(R.string.wheel_tint_green, 135f, 0.55f),
    WheelTint(R.string.wheel_tint_cyan, 185f, 0.55f),
    WheelTint(R.string.wheel_tint_blue, 215f, 0.55f),
    WheelTint(R.string.wheel_tint_purple, 280f, 0.55f),
)

/**
 * Gives degrees in -180..180. Screen y points down, so the angle grows clockwise, and clockwise
 * drags tick +1.
 */
private fun angleDeg(v: Offset): Float =
    Math.toDegrees(atan2(v.y.toDouble(), v.x.toDouble())).toFloat()

/**
 * The iPod-style click wheel: a liquid-glass ring with a smaller glass button in the centre.
 * Dragging around the ring calls [onTick] with +1 or -1 for each step of travel, with a throttled
 * haptic; tapping the button calls [onCenterTap] and double-tapping it calls [onCenterDoubleTap].
 * The ring and button glass both refract [backdrop].
 */
@Composable
fun ClickWheel(
    backdrop: LayerBackdrop,
    onTick: (direction: Int) -> Unit,
    onCenterTap: () -> Unit,
    onCenterDoubleTap: () -> Unit,
    modifier: Modifier = Modifier,
    ringTint: Color = glassSurfaceTint,
) {
    val haptics = LocalHapticFeedback.current

    // Rotation ticks vibrate directly through the system Vibrator; performHapticFeedback is the fallback.
    val context = LocalContext.current
    // Looked up once, with the context from the first composition.
    val vibrator = remember {
        context.getSystemService(Vibrator::class.java)
    }
    val density = LocalDensity.current
    // pointerInput(Unit) never restarts, so the handlers read the latest callbacks through these
    // states.
    val currentOnTick by rememberUpdatedState(onTick)
    val currentOnCenterTap by rememberUpdatedState(onCenterTap)
    val currentOnCenterDoubleTap by rememberUpdatedState(onCenterDoubleTap)
    var centerPressed by remember { mutableStateOf(false) }

    // One tick for each 30 dp of finger travel, along the arc or vertically.
    val stepPx = with(density) { 30.dp.toPx() } // travel per scroll tick

    Box(modifier, contentAlignment = Alignment.Center) {
        // Outer ring: glass lens tinted with ringTint.
        Box(
            Modifier.matchParentSize().liquidGlass(
                backdrop, CircleShape,
                ringTint = ringTint,
                refraction = 20.dp, curve = 32.dp,
            )
        )
        // Scroll input. A drag must start outside the inner radius; while the finger stays on the
        // ring the angle turned counts, inside the inner radius the vertical movement counts.
        Box(
            Modifier.matchParentSize().pointerInput(Unit) {
                // 0.23 of the smaller side is the radius of the centre button, which is 0.46 of
                // the wheel across.
                val inner = min(size.width, size.height) * 0.23f
                // Kept outside the gesture loop so the throttle spans separate drags. Starting at
                // 0 lets the first tick vibrate.
                var lastHapticAt = 0L // uptimeMillis of the last tick haptic, for the throttle below
                awaitPointerEventScope {
                    var lastAngle = 0f
                    var lastY = 0f
                    var accum = 0f
                    while (true) {
                        // Also accepts a down that another handler has already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Taken from the current size at each down, so a resized wheel still finds
                        // its centre.
                        val center = Offset(size.width / 2f, size.height / 2f)
                        val t = down.position - center
                        // A press that lands on the centre button is ignored here and the loop
                        // waits for the next down.
                        if (t.getDistance() < inner) continue // central button, not scrollable
                        lastY = down.position.y
                        lastAngle = angleDeg(t)
                        accum = 0f
                        do {
                            val event = awaitPointerEvent()
                            // The gesture ends once the tracked pointer is no longer in the event.
                            val ch = event.changes.firstOrNull { it.id == down.id } ?: break
                            val tt = ch.position - center
                            if (tt.getDistance() >= inner) {
                                val a = angleDeg(tt)
                                var da = a - lastAngle
                                // Unwraps the step across the ±180° seam, so 170° to -170° counts
                                // as +20°, not -340°.
                                if (da > 180f) da -= 360f
                                if (da < -180f) da += 360f
                                val dRad = (PI.toFloat() / 180f) * da
                                // Arc length over step size. At radius 100 px with a 60 px step
                                // (30 dp at density 2), turning 36° (0.628 rad) adds about 1.05
                                // ticks.
                                accum += tt.getDistance() * dRad / stepPx
                                lastAngle = a
                            } else {
                                // Moving the finger up (y falls) adds positive travel, like a
                                // clockwise turn on the ring.
                                accum += (lastY - ch.position.y) / stepPx
                            }
                            lastY = ch.position.y
                            var fired = false
                            // The accumulator is reset rather than reduced by one, so a single
                            // event fires at most one tick and any overshoot is dropped.
                            if (accum >= 1f) { accum = 0f; currentOnTick(1); fired = true }
                            else if (accum <= -1f) { accum = 0f; currentOnTick(-1); fired = true }
                            if (fired) {
                                // Fast drags can cross several steps quickly, so a tick haptic is only
                                // played when the previous one is more than TICK_THROTTLE_MS old.
                                val now = SystemClock.uptimeMillis()
                                if (now - lastHapticAt > TICK_THROTTLE_MS) {
                                    lastHapticAt = now
                                    // Any exception from the Vibrator counts as not vibrated, so
                                    // the Compose haptic below plays instead.
                                    val vibrated = runCatching {
                                        if (vibrator != null && vibrator.hasVibrator()) {
                                            // Click primitive where supported, otherwise a predefined click.
                                            if (vibrator.areAllPrimitivesSupported(
                                                    VibrationEffect.Composition.PRIMITIVE_CLICK,
                                                )
                                            ) {
                                                vibrator.vibrate(
                                                    VibrationEffect.startComposition()
                                                        .addPrimitive(
                                                            VibrationEffect.Composition.PRIMITIVE_CLICK,
                                                            1f,
                                                        )
                                                        .compose(),
                                                )
                                            } else {
                                                vibrator.vibrate(
                                                    VibrationEffect.createPredefined(
                                                        VibrationEffect.EFFECT_CLICK,
                                                    ),
                                                )
                                            }
                                            true
                                        } else {
                                            false
                                        }
                                    }.getOrDefault(false)
                                    if (!vibrated) {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    }
                                }
                            }
                            // Consuming each change keeps other handlers from reacting to this
                            // drag.
                            ch.consume()
                        } while (ch.pressed)
                    }
                }
            },
        )
        // Inner button: smaller glass lens that shrinks slightly while pressed.
        Box(
            Modifier
                .fillMaxSize(0.46f)
                .graphicsLayer {
                    // Scaling in graphicsLayer changes only the drawn size, not the layout or the
                    // touch area.
                    val s = if (centerPressed) 0.93f else 1f
                    scaleX = s; scaleY = s
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.matchParentSize().liquidGlass(
                    backdrop, CircleShape,
                    refraction = 10.dp, curve = 14.dp,
                ),
            )
            // Press feedback, single tap and double tap on the centre button.
            Box(
                Modifier.matchParentSize().pointerInput(Unit) {
                    // Because onDoubleTap is set, onTap only fires once the double-tap timeout has
                    // passed.
                    detectTapGestures(
                        onPress = {
                            centerPressed = true
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            tryAwaitRelease()
                            centerPressed = false
                        },
                        onDoubleTap = { currentOnCenterDoubleTap() },
                        onTap = { currentOnCenterTap() },
                    )
                },
            )
        }
    }
}
