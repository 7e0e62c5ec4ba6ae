/*
 * Streams a decoded recording to an AudioTrack on its own thread. Level gain, the user's dB gain,
 * an optional limiter and noise reduction are applied through RecordingDspProcessor, and silence
 * skipping is optional. Each playFile replaces the active Session. The public controls only set
 * that Session's volatile flags or seek request, and playbackLoop reads them between 50 ms chunks.
 * positionMs and durationMs are written by the loop and read by the getters; the listeners are
 * invoked on the playback thread.
 */
package com.pelvevio.soumari.recorder

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.transcribe.AudioConverter
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Plays a recording through AudioTrack. playFile returns at once; the file is decoded to WAV
 * through AudioConverter (or taken from PlaybackCacheManager's WAV cache with high-precision
 * seeking) on the playback thread, which then calls the prepared listener and starts playing.
 */
class SoumariAudioPlayer(
    private val context: Context,
    private val playbackCacheManager: PlaybackCacheManager
) : AudioPlayer {

    /**
     * Invoked from the playback thread, not from the thread that called playFile.
     */
    private var onPrepared: (() -> Unit)? = null
    private var onCompletion: (() -> Unit)? = null
    private var onError: ((String) -> Unit)? = null

    /**
     * One playFile call's state. stop() only marks it ended, so a thread still decoding never
     * holds up the caller, and an ended session's thread touches nothing of the next one.
     */
    private class Session(val options: Options) {
        val lock = Object()
        @Volatile var running = true
        @Volatile var prepared = false
        @Volatile var paused = false
        @Volatile var seekRequestMs = -1L
        @Volatile var track: AudioTrack? = null
    }

    /**
     * Null when nothing plays; replacing it in playFile and clearing it in stop detaches an old
     * thread from the controls.
     */
    @Volatile private var session: Session? = null
    @Volatile private var durationMs = 0L
    @Volatile private var positionMs = 0L
    /**
     * Read again for every chunk, so setPlaybackGainDb is heard within about one 50 ms chunk.
     */
    @Volatile private var gainDb = 0f

    /**
     * False while the file is still being decoded, because prepared turns true only after the
     * track starts.
     */
    override val isPlaying: Boolean get() = session?.let { it.running && it.prepared && !it.paused } == true
    override val duration: Long get() = durationMs
    override val currentPosition: Long get() = positionMs

    fun setOnPreparedListener(listener: () -> Unit) { onPrepared = listener }
    fun setOnCompletionListener(listener: () -> Unit) { onCompletion = listener }
    fun setOnErrorListener(listener: (String) -> Unit) { onError = listener }

    override fun playFile(
        file: File,
        startPositionMs: Long,
        highPrecisionSeeking: Boolean,
        normalizePlayback: Boolean,
        extremeNormalizePlayback: Boolean,
        skipSilence: Boolean,
        gainDb: Float,
        noiseReductionEnabled: Boolean,
        noiseReductionMode: String
    ) {
        // Ends any previous session first, so controls reach only the new one; an old thread still
        // decoding finishes on its own.
        stop()
        this.gainDb = gainDb
        positionMs = startPositionMs
        // The duration stays 0 until the new thread has read the WAV header.
        durationMs = 0L
        val current = Session(
            Options(
                file, startPositionMs, highPrecisionSeeking, normalizePlayback, extremeNormalizePlayback,
                skipSilence, noiseReductionEnabled, noiseReductionMode
            )
        )
        session = current
        // A new thread for every call; it owns the file, the track and any temp WAV for that
        // session.
        Thread({ playbackLoop(current) }, "SoumariPlayer").start()
    }

    override fun pause() {
        val current = session ?: return
        current.paused = true
        // Pausing the track silences it at once; the thread sees paused before its next chunk and
        // waits on the lock.
        current.track?.pause()
    }

    override fun resume() {
        val current = session ?: return
        // Done under the lock so the notifyAll cannot fall between the loop's paused check and its
        // wait.
        synchronized(current.lock) {
            current.paused = false
            current.track?.play()
            current.lock.notifyAll()
        }
    }

    override fun stop() {
        val current = session ?: return
        // Cleared before the flags so later controls go nowhere; the thread then sees running =
        // false and skips the completion and error callbacks.
        session = null
        durationMs = 0L
        synchronized(current.lock) {
            current.running = false
            current.lock.notifyAll()
        }
        // Stopping the track releases a blocking write.
        try {
            // The thread may already have stopped or released the track; the resulting
            // IllegalStateException is ignored.
            current.track?.stop()
        } catch (e: IllegalStateException) {
        }
    }

    override fun seekTo(positionMs: Long) {
        val current = session ?: return
        // Clamped to 0..duration; before the duration is known, the upper bound is the target
        // itself, so only negative targets change. Example: duration 60 000 and a request of 75
        // 000 gives 60 000.
        val target = positionMs.coerceIn(0L, durationMs.takeIf { it > 0 } ?: positionMs)
        this.positionMs = target
        // The loop applies this before its next read; positionMs is set here so the UI shows the
        // target at once.
        current.seekRequestMs = target
    }

    override fun setPlaybackGainDb(gainDb: Float) {
        this.gainDb = gainDb
    }

    private class Options(
        val file: File,
        val startPositionMs: Long,
        val highPrecisionSeeking: Boolean,
        val normalize: Boolean,
        val extremeNormalize: Boolean,
        val skipSilence: Boolean,
        val noiseReduction: Boolean,
        val noiseReductionMode: String
    )

    private fun playbackLoop(session: Session) {
        val options = session.options
        var tempWav: File? = null
        var audioTrack: AudioTrack? = null
        try {
            val cached = if (options.highPrecisionSeeking) {
                // The cache lookup uses a Recording built from the file alone; only its title and
                // path carry real values.
                playbackCacheManager.getCachedWav(
                    Recording(title = options.file.name, filePath = options.file.path, timestamp = 0L, durationMs = 0L, category = "")
                )
            } else null
            // Without a cached WAV, the file is decoded into a temp WAV that the finally block
            // deletes; a cached WAV is not deleted here.
            val wav = cached ?: File.createTempFile("playback_", ".wav", context.cacheDir).also {
                tempWav = it
                AudioConverter.decodeFlacToWav(options.file, it)
            }
            // A stop during decoding ends the session here, before any track exists.
            if (!session.running) return
            RandomAccessFile(wav, "r").use { input ->
                val info = AudioConverter.readWavInfo(input) ?: throw IllegalStateException("Unreadable audio")
                val channels = info.channels
                val bytesPerSample = info.bits / 8
                val frameBytes = channels * bytesPerSample
                // Example: 48 kHz mono 16-bit with dataSize 960 000 has 480 000 frames, so
                // durationMs = 480 000 × 1000 / 48 000 = 10 000.
                val totalFrames = info.dataSize / frameBytes
                // Written only while still running, so a stopped session cannot overwrite the next
                // session's duration.
                if (session.running) durationMs = totalFrames * 1000 / info.rate

                // Normalise brings the peak to NORMALIZE_PEAK; extreme normalise brings the RMS to
                // EXTREME_RMS and lets the limiter hold the peaks.
                var levelGain = 1f
                if (options.normalize || options.extremeNormalize) {
                    // Reads the whole data chunk before playback; the seek to the start frame
                    // below moves the file pointer back.
                    val (peak, rms) = measure(input, info.dataOffset, info.dataSize, bytesPerSample)
                    if (options.extremeNormalize && rms > 0f) {
                        // Example: RMS 0.05 gives 4×; RMS 0.005 would give 40× and is capped at
                        // 30.
                        levelGain = (EXTREME_RMS / rms).coerceAtMost(EXTREME_MAX_GAIN)
                    } else if (peak > 0f) {
                        // Example: a peak of 0.5 gives 0.944 / 0.5 ≈ 1.89×.
                        levelGain = NORMALIZE_PEAK / peak
                    }
                }

                val minBuffer = AudioTrack.getMinBufferSize(
                    info.rate,
                    if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                // Output is 16-bit even for 24-bit files, so an output frame is channels × 2
                // bytes.
                val outFrameBytes = channels * 2
                // At least 100 ms of output, rounded up to whole frames. Example: 48 kHz mono
                // gives 4 800 × 2 = 9 600 bytes unless the platform minimum is larger.
                val trackBuffer = (maxOf(minBuffer, info.rate / 10 * outFrameBytes) + outFrameBytes - 1) / outFrameBytes * outFrameBytes
                audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(info.rate)
                            .setChannelMask(if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(trackBuffer)
                    .build()
                val out = audioTrack!!
                // Published so that stop, pause and resume can reach the track from other threads.
                session.track = out

                val dsp = RecordingDspProcessor(info.rate, channels)
                // 50 ms per chunk: 2 400 frames at 48 kHz.
                val chunkFrames = info.rate / 20
                val inBytes = ByteArray(chunkFrames * frameBytes)
                val outBytes = ByteArray(chunkFrames * outFrameBytes)
                val frame = FloatArray(channels)
                // SILENCE_KEEP_MS in frames: 14 400 at 48 kHz.
                val silenceLimit = info.rate * SILENCE_KEEP_MS / 1000
                var silentFrames = 0L
                // Example: a start of 2 500 ms at 44 100 Hz gives frame 110 250, clamped to the
                // file's length.
                var frameIndex = (options.startPositionMs * info.rate / 1000).coerceIn(0L, totalFrames)
                input.seek(info.dataOffset + frameIndex * frameBytes)

                out.play()
                // Set after play(), so isPlaying cannot report true before the track runs.
                session.prepared = true
                // Skipped if stop came during setup.
                if (session.running) onPrepared?.invoke()

                while (session.running && frameIndex < totalFrames) {
                    synchronized(session.lock) {
                        // Loops on paused, so a spurious wakeup keeps waiting; resume or stop
                        // wakes it.
                        while (session.paused && session.running) session.lock.wait()
                    }
                    if (!session.running) break
                    // A seek drops what the track has queued (pause, flush, play) and restarts
                    // reading at the target frame; continue re-checks pause and stop before any
                    // read.
                    val seek = session.seekRequestMs
                    if (seek >= 0) {
                        session.seekRequestMs = -1L
                        frameIndex = (seek * info.rate / 1000).coerceIn(0L, totalFrames)
                        input.seek(info.dataOffset + frameIndex * frameBytes)
                        out.pause()
                        out.flush()
                        out.play()
                        continue
                    }
                    // The last chunk may be shorter than chunkFrames.
                    val frames = minOf(chunkFrames.toLong(), totalFrames - frameIndex).toInt()
                    input.readFully(inBytes, 0, frames * frameBytes)
                    // Example: levelGain 1.89 with gainDb 6 gives 1.89 × 1.995 ≈ 3.77.
                    val gain = levelGain * 10f.pow(gainDb / 20f)
                    var outFrames = 0
                    for (f in 0 until frames) {
                        for (ch in 0 until channels) {
                            frame[ch] = readSample(inBytes, (f * channels + ch) * bytesPerSample, bytesPerSample)
                        }
                        // Returns the processed frame's peak; in playback only the limiter and
                        // noise reduction are switched on.
                        val peak = dsp.processFrame(
                            frame,
                            lowCutEnabled = false,
                            windReductionEnabled = false,
                            humRemovalEnabled = false,
                            deClickEnabled = false,
                            gainMultiplier = gain,
                            limiterEnabled = options.extremeNormalize,
                            limiterThreshold = LIMITER_THRESHOLD,
                            noiseReductionEnabled = options.noiseReduction,
                            noiseReductionMode = options.noiseReductionMode
                        )
                        // Skip silence keeps the first SILENCE_KEEP_MS of a quiet stretch and drops
                        // the rest.
                        if (options.skipSilence) {
                            silentFrames = if (peak < SILENCE_THRESHOLD) silentFrames + 1 else 0L
                            // Example at 48 kHz: the first 14 400 quiet frames play and later ones
                            // are dropped until a frame reaches SILENCE_THRESHOLD. frameIndex
                            // still advances, so the position follows the file rather than what
                            // was heard.
                            if (silentFrames > silenceLimit) continue
                        }
                        for (ch in 0 until channels) {
                            // Scaled to 16-bit full scale whatever the input depth.
                            PcmConverter.encode16Bit(frame[ch] * 32768f, outBytes, (outFrames * channels + ch) * 2)
                        }
                        outFrames++
                    }
                    frameIndex += frames
                    if (outFrames > 0) {
                        // The blocking write paces the loop at playback speed; a chunk whose
                        // frames were all skipped writes nothing.
                        out.write(ByteBuffer.wrap(outBytes, 0, outFrames * outFrameBytes), outFrames * outFrameBytes, AudioTrack.WRITE_BLOCKING)
                    }
                    // Not updated while a seek is pending, so the target set by seekTo is not
                    // overwritten by the old position.
                    if (session.seekRequestMs < 0 && session.running) positionMs = frameIndex * 1000 / info.rate
                }
                if (session.running) {
                    // Stopping a stream track lets it play out what it holds.
                    out.stop()
                    session.running = false
                    // The position jumps to the end even while the track may still be playing out.
                    positionMs = durationMs
                    onCompletion?.invoke()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Playback failed", e)
            // Only a session that was still running reports the error, so a failure caused by stop
            // stays silent.
            val wasRunning = session.running
            session.running = false
            if (wasRunning) onError?.invoke("Playback failed: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            session.track = null
            // Runs on normal end, stop and failure alike, releasing the track and any temp WAV.
            audioTrack?.release()
            tempWav?.delete()
        }
    }

    /**
     * Peak and RMS of the whole data chunk, in [0, 1].
     */
    private fun measure(input: RandomAccessFile, offset: Long, size: Long, bytesPerSample: Int): Pair<Float, Float> {
        input.seek(offset)
        // A whole number of samples, so none straddles two reads: 65 535 bytes for 24-bit and 65
        // 536 for 16-bit.
        val buffer = ByteArray(65536 / bytesPerSample * bytesPerSample)
        // Trailing bytes of a partial sample are ignored.
        var remaining = size - size % bytesPerSample
        var peak = 0f
        var sumSquares = 0.0
        var count = 0L
        while (remaining > 0) {
            val n = minOf(buffer.size.toLong(), remaining).toInt()
            input.readFully(buffer, 0, n)
            var i = 0
            while (i < n) {
                val value = readSample(buffer, i, bytesPerSample)
                peak = maxOf(peak, abs(value))
                sumSquares += value * value
                count++
                i += bytesPerSample
            }
            remaining -= n
        }
        // All channels are pooled into one RMS; an empty chunk gives 0 for both, which leaves
        // levelGain at 1.
        return peak to if (count > 0) sqrt(sumSquares / count).toFloat() else 0f
    }

    /**
     * 24-bit values are divided by 2^23 and all others by 2^15, mapping them to about −1..1; any
     * depth but 24-bit is read as 16-bit.
     */
    private fun readSample(bytes: ByteArray, offset: Int, bytesPerSample: Int): Float =
        if (bytesPerSample == 3) PcmConverter.decode24Bit(bytes, offset) / 8388608f
        else PcmConverter.decode16Bit(bytes, offset) / 32768f

    private companion object {
        const val TAG = "SoumariAudioPlayer"
        /** About -0.5 dBFS. */
        const val NORMALIZE_PEAK = 0.944f
        /** About -14 dBFS. */
        const val EXTREME_RMS = 0.2f
        /**
         * Caps extreme normalise at 30×, about +29.5 dB, for near-silent files.
         */
        const val EXTREME_MAX_GAIN = 30f
        /** About -1 dBFS. */
        const val LIMITER_THRESHOLD = 0.891f
        /**
         * Compared with the processed peak: 0.01 of full scale is −40 dBFS.
         */
        const val SILENCE_THRESHOLD = 0.01f
        const val SILENCE_KEEP_MS = 300
    }
}
