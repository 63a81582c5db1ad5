/*
 * Streams queued PCM byte chunks into an AudioTrack and reports play, pause, resume, completion
 * and failure to a PlayerCallback. Producers call writeAudio to enqueue chunks. start creates the
 * track, primes it with silence and launches two IO coroutines: one drains the queue into the
 * track, the other polls the playback head to detect the natural end. The shared atomic flags
 * started, paused, stopped and endOfStream coordinate these coroutines with the public calls, and
 * playToken lets a fresh start make an older write loop exit.
 */
package tts

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import player.PlayerCallback
import app.logging.Logger

/**
 * AudioTrack 播放管理
 */
class TtsPlayManager(
    private val ttsPlayStatusListener: PlayerCallback,
    val sampleRate: Int,
    val channelConfig: Int = AudioFormat.CHANNEL_OUT_MONO,
    val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
) {

    /**
     * Minimum buffer size for the configured format; it also caps how many bytes the write loop
     * hands to the track in one call.
     */
    private val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)

    /**
     * Two bytes per frame, matching 16-bit mono; createSilence multiplies by it and the progress
     * loop divides by it.
     */
    private val bytesPerSample = 2

    // 核心状态
    private val pcmQueue = LinkedBlockingQueue<ByteArray>()
    private val started = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private var track: AudioTrack? = null

    private val endOfStream = AtomicBoolean(false)
    /**
     * Every start increments this, and a write loop exits once the token no longer equals the
     * value it captured.
     */
    private val playToken = AtomicInteger(0)
    @Volatile
    private var playedFrames = 0L

    private var writeJob: Job? = null
    private var progressJob: Job? = null

    /**
     * 填充PCM数据
     *
     * @param data PCM 音频数据
     * @param last 是否为最后一段数据，是则在末尾追加 100ms 静音
     */
    fun writeAudio(data: ByteArray, last: Boolean) {
        pcmQueue.offer(data)
        // The flag follows the latest call, so a later non-last chunk clears an earlier end mark.
        endOfStream.set(last)

        // Trailing silence gives the track a little extra data after the final chunk.
        if (last) pcmQueue.offer(createSilence(100))
    }

    private fun createSilence(ms: Int): ByteArray {
        // Example: at 16000 Hz, 100 ms gives 1600 frames, hence 3200 zero bytes.
        val frames = sampleRate * ms / 1000
        val bytes = frames * bytesPerSample
        return ByteArray(bytes) { 0 }
    }


    fun pause() {
        Logger.debug("TTSPlayManager", "try pause")
        // Returns early when already paused or stopped, so the listener gets one onPause per real
        // transition.
        if (paused.get() || stopped.get()) {
            return
        }

        Logger.debug("TTSPlayManager", "real pause")
        paused.set(true)
        track?.pause()
        ttsPlayStatusListener.onPause()
    }


    fun resume() {
        Logger.debug("TTSPlayManager", "try resume")
        if (!paused.get() || stopped.get()) {
            return
        }

        Logger.debug("TTSPlayManager", "real resume")

        paused.set(false)
        track?.play()
        ttsPlayStatusListener.onResume()
    }


    fun markEndOfStream() {
        endOfStream.set(true)
    }


    fun start() {
        // A running instance ignores a second start; stop clears started, so a later start builds
        // a new track.
        if (started.get() && !stopped.get()) {
            Logger.debug("TTSPlayManager", "ignore repeat call start")
            return
        }

        Logger.debug("TTSPlayManager", "start")
        val localToken = playToken.incrementAndGet()
        track = AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize,
            AudioTrack.MODE_STREAM
        )

        started.set(true)
        paused.set(false)
        stopped.set(false)
        endOfStream.set(false)
        playedFrames = 0L

        val silence = createSilence(100)
        // Writes 100 ms of silence before play so the track already holds data when playback
        // begins.
        track?.write(silence, 0, silence.size, AudioTrack.WRITE_BLOCKING)
        track?.play()
        ttsPlayStatusListener.onPlay()



        writeJob = CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            while (isActive && !stopped.get()) {
                if (playToken.get() != localToken) {
                    return@launch
                }

                // The 200 ms timeout lets the loop recheck stopped and the token even when no data
                // arrives.
                val chunk = pcmQueue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                var offset = 0
                while (offset < chunk.size && isActive && !stopped.get()) {
                    // While paused, the loop sleeps and keeps its offset, so the rest of the chunk
                    // is written after resume.
                    if (paused.get()) {
                        delay(100)
                        continue
                    }
                    val remain = chunk.size - offset
                    val writable = minOf(bufferSize, remain)
                    val written = track?.write(chunk, offset, writable) ?: 0
                    if (written > 0) {
                        offset += written
                        if (playToken.get() == localToken) {
                            playedFrames += written
                        }
                    } else {
                        // A zero or negative result, including from a null track, backs off 5 ms
                        // and retries at the same offset.
                        delay(5)
                    }
                }
            }
        }

        progressJob = CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            var lastPos = -1
            var samePosCount = 0
            var hasStartPlaying = false
            while (isActive && !stopped.get()) {
                if (paused.get()) {
                    samePosCount = 0
                    delay(100)
                    continue
                }
                delay(100)

                val pos = track?.playbackHeadPosition ?: 0
                // Frames written minus frames played; zero or less means the track has consumed
                // everything written so far.
                val writtenPos = (playedFrames / bytesPerSample) - pos

                // Stall counting begins only after the head has moved, so the delay before audio
                // is first heard is not read as the end.
                if (!hasStartPlaying && pos > 0) {
                    hasStartPlaying = true
                }
                if (hasStartPlaying) {
                    samePosCount = if (pos == lastPos) samePosCount + 1 else 0

                    // Finishes when the stream is marked ended, the queue is empty, everything
                    // written has played and the head stayed still for six consecutive 100 ms
                    // ticks, about 600 ms.
                    if (!stopped.get() &&
                        endOfStream.get() &&
                        pcmQueue.isEmpty() &&
                        writtenPos <= 0L &&
                        samePosCount >= 6
                    ) {
                        Logger.debug("TTSPlayManager", "play finish natural")
                        stop(true)
                    }
                    lastPos = pos
                }
            }
        }
    }

    fun stop(notifyStop: Boolean = false) {
        Logger.debug("TTSPlayManager", "try stop")
        // compareAndSet lets only one call run the teardown; later calls, including the
        // natural-end call from the progress loop, return here.
        if (!stopped.compareAndSet(false, true)) return

        Logger.debug("TTSPlayManager", "real stop")
        stopped.set(true)
        started.set(false)
        try {
            writeJob?.cancel()
            progressJob?.cancel()
            track?.stop()
            track?.flush()
            track?.release()
        } catch (e: Exception) {
            Logger.error("TTSPlayManager", "stop meet one exception", e)
        } finally {
            // The queue is cleared even if teardown throws, and onComplete fires only when
            // notifyStop is true.
            pcmQueue.clear()
            if (notifyStop) ttsPlayStatusListener.onComplete()
        }
    }

    fun togglePause() {
        if (started.get()) {
            if (!stopped.get()) {
                if (paused.get()) {
                    resume()
                } else {
                    pause()
                }
            }
        } else {
            // Reported when start has not run or stop has since cleared started.
            ttsPlayStatusListener.onFail(-1, "try switch play state but current is stopped")
        }
    }

    companion object

}
