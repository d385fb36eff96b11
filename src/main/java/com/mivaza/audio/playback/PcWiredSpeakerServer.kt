/*
 * Turns the device into a network speaker: it listens on a fixed TCP port, takes one connection at
 * a time and plays the raw 16-bit stereo PCM it receives through an AudioTrack. start() binds the
 * server socket and starts a daemon thread running acceptLoop, which hands each accepted socket to
 * play() until the stream ends. stop() clears the running flag and closes the client, the server
 * and the track, which unblocks the worker thread's accept or read so it can exit. The flag,
 * sockets and track are shared between the caller and the worker thread, and start() and stop()
 * are synchronized against each other.
 */
package com.mivaza.audio.playback

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PcWiredSpeakerServer {
    private const val PORT = 8899
    /**
     * The stream has no header, so the sender must send PCM at exactly this rate, in stereo 16-bit
     * frames.
     */
    private const val SAMPLE_RATE = 44_100

    private val _status = MutableStateFlow("idle")
    val status: StateFlow<String> = _status

    private val running = AtomicBoolean(false)
    @Volatile
    private var server: ServerSocket? = null

    @Volatile
    private var client: Socket? = null

    private var thread: Thread? = null
    @Volatile
    private var track: AudioTrack? = null

    @Synchronized
    fun start() {
        // A second start() while running does nothing; sockets or a track left by an earlier loop
        // are closed before binding.
        if (running.get()) return
        closeQuietly(server)
        server = null
        closeQuietly(client)
        client = null
        closeTrack()
        val created = try {
            ServerSocket().apply {
                // Lets the port be bound again soon after a previous server on it was closed.
                reuseAddress = true
                bind(InetSocketAddress(PORT))
            }
        } catch (e: Exception) {
            running.set(false)
            // If bind fails, no thread is started and the status becomes "error:" followed by the
            // exception message.
            _status.value = "error:${e.message}"
            return
        }
        server = created
        running.set(true)
        thread = Thread { acceptLoop(created) }
            .apply {
                name = "local-music-pc-speaker"
                isDaemon = true
                start()
            }
        _status.value = "listening"
    }

    @Synchronized
    fun stop() {
        // getAndSet means the status goes back to "idle" only when the server was actually
        // running.
        val wasRunning = running.getAndSet(false)
        closeQuietly(client)
        client = null
        closeQuietly(server)
        server = null
        closeTrack()
        thread?.interrupt()
        thread = null
        if (wasRunning) {
            _status.value = "idle"
        }
    }

    fun isRunning(): Boolean = running.get()

    private fun acceptLoop(serverSocket: ServerSocket) {
        try {
            while (running.get()) {
                val socket = try {
                    serverSocket.accept()
                } catch (_: Exception) {
                    null
                }
                // accept() throws once stop() closes the server socket, and that ends the loop.
                if (socket == null) return
                // stop() may have run while accept() was returning a new connection.
                if (!running.get()) {
                    closeQuietly(socket)
                    return
                }

                // Published so that stop() can close the socket in the middle of a stream.
                client = socket
                _status.value = "connected"
                try {
                    play(socket)
                } catch (e: Exception) {
                    _status.value = "error:${e.message}"
                } finally {
                    client = null
                    closeQuietly(socket)
                    if (running.get()) {
                        _status.value = "listening"
                    }
                }
            }
        } finally {
            // A loop that stop() has already let go leaves the flag and track to the next start().
            synchronized(this) {
                // If accept failed on its own, server is still this socket, so the flag is cleared
                // here and isRunning() turns false.
                if (server === serverSocket) {
                    running.set(false)
                    closeTrack()
                }
            }
        }
    }

    private fun play(client: Socket) {
        // The result is raised to at least 4096 bytes, and a negative error code also becomes
        // 4096. The track buffer is twice this size, and the read buffer is one such size.
        val minBytes = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(4096)
        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(minBytes * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        // Published so that closeTrack() from stop() can release it while this thread is blocked.
        track = audioTrack
        val buffer = ByteArray(minBytes)

        audioTrack.play()
        try {
            client.getInputStream().use { input ->
                var held = 0
                while (running.get()) {
                    val read = input.read(buffer, held, buffer.size - held)
                    // At end of stream, read returns -1 and the client is done; up to three held
                    // bytes are dropped.
                    if (read <= 0) break
                    // Only whole stereo 16-bit frames (4 bytes each) are written; the bytes of a
                    // partial frame are kept for the next read.
                    val total = held + read
                    // For example, with held = 0 and read = 4095, writable is 4092 and the
                    // remaining 3 bytes are moved to the front.
                    val writable = total - (total % 4)
                    // A blocking write paces the reads to the playback rate.
                    audioTrack.write(buffer, 0, writable, AudioTrack.WRITE_BLOCKING)
                    held = total - writable
                    System.arraycopy(buffer, writable, buffer, 0, held)
                }
            }
        } finally {
            track = null
            // Each step is wrapped separately, so a failure in one still lets release() run.
            runCatching { audioTrack.pause() }
            runCatching { audioTrack.flush() }
            runCatching { audioTrack.stop() }
            runCatching { audioTrack.release() }
        }
    }

    private fun closeQuietly(socket: ServerSocket?) {
        runCatching { socket?.close() }
    }

    private fun closeQuietly(socket: Socket?) {
        runCatching { socket?.close() }
    }

    private fun closeTrack() {
        // Taking and clearing the reference first makes a second call a no-op.
        val current = track ?: return
        track = null
        runCatching { current.pause() }
        runCatching { current.flush() }
        runCatching { current.stop() }
        runCatching { current.release() }
    }
}
