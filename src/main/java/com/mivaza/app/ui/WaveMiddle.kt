package com.mivaza.app.ui

// What the middle area of the wave player shows.
internal enum class WaveMiddle { Cover, Lyrics, Queue }
