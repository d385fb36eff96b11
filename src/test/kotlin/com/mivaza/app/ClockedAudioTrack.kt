package com.mivaza.app

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's audio output under the harness: Robolectric's AudioTrack counts every written frame
 * as played at once, so a song would end within a few steps; this one plays the written frames in
 * step with the (simulated) clock that `wait` advances, and stalls when it runs out of data.
 */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var base = 0L // frames played before [since]
    private var since = -1L // uptime when playing (re)started; -1 while paused or stopped

    private fun clocked() = base + if (since < 0) 0 else (SystemClock.uptimeMillis() - since) * track.sampleRate / 1000

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val played = clocked()
        if (played > written) { base = written; if (since >= 0) since = SystemClock.uptimeMillis() }
        return minOf(played, written).toInt()
    }

    @Implementation protected fun native_start() { if (since < 0) since = SystemClock.uptimeMillis() }

    @Implementation protected fun native_pause() { base = getPlaybackHeadPosition().toLong(); since = -1 }

    @Implementation protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        base = 0
        if (since >= 0) since = SystemClock.uptimeMillis()
    }
}
