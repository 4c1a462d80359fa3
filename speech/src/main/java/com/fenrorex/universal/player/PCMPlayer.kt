// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.player

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue

class AudioData(val sessionId: Int, val data: ByteArray)

interface IPlayerCallback {
    fun onPlayerStarted(sessionId: Int)

    fun onPlayerFinished(sessionId: Int)

    fun onPlayerFailure(sessionId: Int, error: Int)
}

/**
 * Plays 16 kHz mono 16-bit PCM through an AudioTrack on its own thread, in the order written.
 * Every AudioData handed to it ends in exactly one onPlayerFinished: once its duration (32 bytes a
 * millisecond) has played, or when cleanPlay or stopPlay drops it.
 */
class PCMPlayer {
    private val queue = LinkedBlockingQueue<AudioData>()
    private val lock = Object()
    private var playing: AudioData? = null
    private var callback: IPlayerCallback? = null
    private var track: AudioTrack? = null
    private var thread: Thread? = null

    fun callback(callback: IPlayerCallback) {
        this.callback = callback
    }

    fun startPlay() {
        // A second call keeps the first thread and track.
        if (thread != null) return
        // The minimum size can be small or a negative error code. The buffer is at least 3200
        // bytes, which is 100 ms at 32 bytes a millisecond.
        val buffer = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        track = AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(buffer, 3200), AudioTrack.MODE_STREAM).apply { play() }
        thread = Thread { playLoop() }.apply { start() }
    }

    fun writeAudio(audio: AudioData) {
        // The queue is created without a capacity, so put returns at once.
        queue.put(audio)
    }

    /** Drops the audio still waiting. */
    fun cleanPlay() {
        val dropped = ArrayList<AudioData>()
        queue.drainTo(dropped)
        dropped.forEach { callback?.onPlayerFinished(it.sessionId) }
    }

    /** Drops the audio waiting and the audio playing. */
    fun stopPlay() {
        // Clearing playing and notifying wakes playLoop early. playLoop then sees that playing is
        // no longer its chunk and skips its own onPlayerFinished, so the chunk is finished only
        // once, here.
        val stopped = synchronized(lock) { playing.also { playing = null; lock.notifyAll() } }
        // Pause and flush discard audio already in the track; play resumes the track for later
        // writes.
        track?.run { pause(); flush(); play() }
        stopped?.let { callback?.onPlayerFinished(it.sessionId) }
        cleanPlay()
    }

    fun destroy() {
        stopPlay()
        // The interrupt ends playLoop through the InterruptedException thrown by take or wait.
        thread?.interrupt()
        thread = null
        track?.release()
        track = null
    }

    private fun playLoop() {
        try {
            while (true) {
                val audio = queue.take()
                synchronized(lock) { playing = audio }
                callback?.onPlayerStarted(audio.sessionId)
                val written = track?.write(audio.data, 0, audio.data.size) ?: 0
                if (written < 0) callback?.onPlayerFailure(audio.sessionId, written)
                // Duration comes from size: 16000 samples x 2 bytes is 32 bytes a millisecond, so
                // 3200 bytes is 100 ms. The loop waits out whatever remains after write returns.
                val end = System.nanoTime() + audio.data.size / 32 * 1_000_000L
                val played = synchronized(lock) {
                    // The wait is at least 1 ms, so a remainder under a millisecond never becomes
                    // wait(0), which waits without limit.
                    while (playing === audio && System.nanoTime() < end) lock.wait(maxOf(1, (end - System.nanoTime()) / 1_000_000L))
                    (playing === audio).also { if (it) playing = null }
                }
                if (played) callback?.onPlayerFinished(audio.sessionId)
            }
        } catch (e: InterruptedException) {
        }
    }
}
