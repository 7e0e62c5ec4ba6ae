/*
 * Runs capture on one background thread that start() launches and stop() joins. Settings changed
 * from other threads reach that loop through volatile fields, read once per buffer. Each buffer is
 * decoded to floats, processed frame by frame, written back in place and passed to the encoder; a
 * mono mix also goes into the ring that spectrumBands reads. The encoder drain and checkpoint()
 * share the output stream under fileLock, and the loop's finally closes it; spectrumRing is
 * guarded by spectrumLock.
 */
package com.pelvevio.soumari.recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Records from the microphone: AudioRecord -> RecordingDspProcessor -> PcmConverter -> the
 * platform's FLAC encoder -> outputFile. Sample rate, channels, bit depth and source apply from
 * the next start().
 */
class SoumariAudioRecorder : AudioRecorder {

    @Volatile private var recording = false
    @Volatile private var paused = false
    /**
     * Post-DSP peak of the last buffer, clamped to 1.
     */
    @Volatile private var peak = 0f

    override val isRecording: Boolean get() = recording
    override val isPaused: Boolean get() = paused

    /**
     * Peak of the last processed buffer on 0..32767; 0 while paused or stopped.
     */
    override val maxAmplitude: Float get() = if (recording && !paused) peak * 32767f else 0f

    /**
     * Band levels of the latest FFT_SIZE samples, low bands first, each 0..1; all zero while
     * stopped.
     */
    override val spectrumBands: FloatArray
        get() {
            val window = FloatArray(FFT_SIZE)
            synchronized(spectrumLock) {
                // spectrumPos is the next slot to write, so starting there copies the samples
                // oldest first.
                for (i in 0 until FFT_SIZE) window[i] = spectrumRing[(spectrumPos + i) % FFT_SIZE]
            }
            // After stop the ring still holds the last samples, but zeros are returned.
            return if (recording) computeBands(window, sampleRate) else FloatArray(BAND_COUNT)
        }

    /**
     * Any bitDepth other than 24 records 16-bit, and any channel count other than 2 records mono.
     */
    override var sampleRate: Int = 48000
    override var channels: Int = 1
    override var bitDepth: Int = 16
    override var audioSource: Int = MediaRecorder.AudioSource.MIC

    @Volatile private var autoGain = false
    @Volatile private var lowCut = false
    @Volatile private var limiter = false
    override val isAutoGainControlEnabled: Boolean get() = autoGain
    override val isLowCutFilterEnabled: Boolean get() = lowCut
    override val isSoftwareLimiterEnabled: Boolean get() = limiter
    @Volatile private var deClick = false
    @Volatile private var noiseReduction = false
    /**
     * Only "System" enables the platform NoiseSuppressor; the mode is also passed unchanged to
     * RecordingDspProcessor.
     */
    @Volatile private var noiseReductionMode = "System"
    @Volatile private var windReduction = false
    @Volatile private var humRemoval = false
    @Volatile private var gain = 1f

    private var audioRecord: AudioRecord? = null
    private var encoder: MediaCodec? = null
    private var output: FileOutputStream? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var thread: Thread? = null
    private val fileLock = Any()
    private val spectrumLock = Any()
    private val spectrumRing = FloatArray(FFT_SIZE)
    private var spectrumPos = 0
    /**
     * Touched only by the recording thread once it runs, and reset to 1 by each start.
     */
    private var agcGain = 1f

    override fun setAutoGainControl(enabled: Boolean) { autoGain = enabled }
    override fun setLowCutFilter(enabled: Boolean) { lowCut = enabled }
    override fun setDeClick(enabled: Boolean) { deClick = enabled }
    override fun setNoiseReduction(enabled: Boolean) {
        noiseReduction = enabled
        // Keeps the platform suppressor in step with both settings; before start there is none and
        // only the flag changes.
        noiseSuppressor?.enabled = enabled && noiseReductionMode == "System"
    }
    override fun setGain(gain: Float) { this.gain = gain }
    override fun setNoiseReductionMode(mode: String) {
        noiseReductionMode = mode
        noiseSuppressor?.enabled = noiseReduction && mode == "System"
    }
    override fun setWindReduction(enabled: Boolean) { windReduction = enabled }
    override fun setSoftwareLimiter(enabled: Boolean) { limiter = enabled }
    override fun setHumRemoval(enabled: Boolean) { humRemoval = enabled }

    override fun start(outputFile: File) {
        // A start while recording is ignored.
        if (recording) return
        val rate = sampleRate
        val channelCount = channels
        val bytesPerSample = if (bitDepth == 24) 3 else 2
        val encoding = if (bitDepth == 24) AudioFormat.ENCODING_PCM_24BIT_PACKED else AudioFormat.ENCODING_PCM_16BIT
        val channelMask = if (channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val frameBytes = bytesPerSample * channelCount
        // At least 100 ms per read, in whole frames.
        val minBuffer = AudioRecord.getMinBufferSize(rate, channelMask, encoding)
        // Example: 48 kHz mono 16-bit gives 4 800 × 2 = 9 600 bytes and 44.1 kHz stereo 24-bit
        // gives 4 410 × 6 = 26 460, unless the platform minimum is larger.
        val bufferSize = (maxOf(minBuffer, rate / 10 * frameBytes) + frameBytes - 1) / frameBytes * frameBytes

        // The platform buffer holds two reads' worth while the loop processes one.
        val record = AudioRecord(audioSource, rate, channelMask, encoding, bufferSize * 2)
        // An uninitialised record is released before throwing; nothing else has been opened yet.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Microphone could not be opened")
        }
        if (NoiseSuppressor.isAvailable()) {
            // If create returns null the field becomes null, and the setters then only change the
            // flags.
            noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)?.apply {
                enabled = noiseReduction && noiseReductionMode == "System"
            }
        }

        val format = MediaFormat.createAudioFormat(FLAC_MIME, rate, channelCount)
        // The encoder takes the same PCM encoding as AudioRecord, so processed buffers pass
        // straight through.
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding)
        format.setInteger(MediaFormat.KEY_BIT_RATE, if (channelCount == 2) 128000 else 64000)
        // Matches one read; EncoderWriter still splits a read when the codec's input buffers are
        // smaller.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)
        val codec = MediaCodec.createEncoderByType(FLAC_MIME)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()

        outputFile.parentFile?.mkdirs()
        output = FileOutputStream(outputFile)
        audioRecord = record
        encoder = codec
        // Cleared so the first spectrum does not show the previous session's audio.
        synchronized(spectrumLock) { spectrumRing.fill(0f) }
        peak = 0f
        agcGain = 1f
        paused = false
        // Set before the thread starts, because the loop exits at once while it is false.
        recording = true
        record.startRecording()
        // The format values are passed as arguments, so setter calls during recording cannot
        // change the running stream.
        thread = Thread({ recordLoop(record, codec, rate, channelCount, bytesPerSample, bufferSize) }, "SoumariRecorder")
            .apply { start() }
    }

    override fun pause() {
        // The thread keeps reading and discarding buffers while paused; presentation times count
        // only encoded frames, so the file has no gap for the pause.
        if (recording) paused = true
    }

    override fun resume() {
        if (recording) paused = false
    }

    /**
     * Ends the stream, writes what the encoder still holds and closes the file. A second call
     * does nothing.
     */
    override fun stop() {
        // recording = false ends the loop after its current read; join then waits for the
        // end-of-stream drain and the file close in the loop's finally.
        val running = thread ?: return
        recording = false
        paused = false
        try {
            // An IllegalStateException from stopping the record is ignored so the join still
            // happens.
            audioRecord?.stop()
        } catch (e: IllegalStateException) {
        }
        running.join()
        thread = null
        // Released only after join, because the thread reads from the record until it exits.
        audioRecord?.release()
        audioRecord = null
        noiseSuppressor?.release()
        noiseSuppressor = null
        peak = 0f
    }

    /**
     * Flushes the encoded data written so far and syncs it to the storage device.
     */
    override fun checkpoint() {
        synchronized(fileLock) {
            output?.let {
                it.flush()
                // Under fileLock, so the sync cannot interleave with a drain write or with the
                // close.
                it.fd.sync()
            }
        }
    }

    private fun recordLoop(
        record: AudioRecord,
        codec: MediaCodec,
        rate: Int,
        channelCount: Int,
        bytesPerSample: Int,
        bufferSize: Int
    ) {
        val dsp = RecordingDspProcessor(rate, channelCount)
        val writer = EncoderWriter(codec, rate, channelCount * bytesPerSample)
        val buffer = ByteArray(bufferSize)
        val frame = FloatArray(channelCount)
        val scale = if (bytesPerSample == 3) 8388608f else 32768f
        try {
            while (recording) {
                val read = record.read(buffer, 0, buffer.size)
                // A negative result is an error code; breaking out still sends end-of-stream to
                // the encoder.
                if (read < 0) break
                // Buffers read while paused are dropped.
                if (read == 0 || paused) continue
                // Whole frames only; the bytes of a partial frame are not encoded.
                val frames = read / (channelCount * bytesPerSample)
                // Sampled once per buffer, so agcGain here is the value computed after the
                // previous buffer.
                val gainMultiplier = gain * (if (autoGain) agcGain else 1f)
                var bufferPeak = 0f
                var inputPeak = 0f
                val mono = FloatArray(frames)
                for (f in 0 until frames) {
                    for (ch in 0 until channelCount) {
                        val offset = (f * channelCount + ch) * bytesPerSample
                        frame[ch] = (if (bytesPerSample == 3) PcmConverter.decode24Bit(buffer, offset)
                        else PcmConverter.decode16Bit(buffer, offset)) / scale
                        // Measured before gain and DSP, so auto gain follows the microphone level
                        // rather than its own output.
                        inputPeak = maxOf(inputPeak, abs(frame[ch]))
                    }
                    val framePeak = dsp.processFrame(
                        frame,
                        lowCutEnabled = lowCut,
                        windReductionEnabled = windReduction,
                        humRemovalEnabled = humRemoval,
                        deClickEnabled = deClick,
                        gainMultiplier = gainMultiplier,
                        limiterEnabled = limiter,
                        limiterThreshold = LIMITER_THRESHOLD,
                        noiseReductionEnabled = noiseReduction,
                        noiseReductionMode = noiseReductionMode
                    )
                    bufferPeak = maxOf(bufferPeak, framePeak)
                    var sum = 0f
                    for (ch in 0 until channelCount) {
                        val offset = (f * channelCount + ch) * bytesPerSample
                        // Processed samples overwrite the input in place, and that buffer is what
                        // the encoder receives.
                        if (bytesPerSample == 3) PcmConverter.encode24Bit(frame[ch] * scale, buffer, offset)
                        else PcmConverter.encode16Bit(frame[ch] * scale, buffer, offset)
                        sum += frame[ch]
                    }
                    // The channel average feeds the spectrum ring.
                    mono[f] = sum / channelCount
                }
                // Auto gain drops at once on loud input and rises slowly towards the target.
                val wanted = (AGC_TARGET / maxOf(inputPeak, 1e-4f)).coerceIn(1f, AGC_MAX_GAIN)
                // Example: an input peak of 0.05 wants 10, capped at 8, so from agcGain 1 the next
                // buffer uses 1 + 7 × 0.05 = 1.35. A peak of 0.8 wants 0.625, which is lifted to
                // 1, and agcGain drops to 1 at once.
                agcGain = if (wanted < agcGain) wanted else agcGain + (wanted - agcGain) * AGC_RISE
                peak = bufferPeak.coerceAtMost(1f)
                // Written under the lock, so spectrumBands never copies a half-written buffer.
                synchronized(spectrumLock) {
                    for (value in mono) {
                        spectrumRing[spectrumPos] = value
                        spectrumPos = (spectrumPos + 1) % FFT_SIZE
                    }
                }
                // Only the bytes of whole frames read this time are passed on.
                writer.write(buffer, frames * channelCount * bytesPerSample, endOfStream = false)
            }
            // With zero bytes this still queues one empty buffer flagged as last, then drains
            // until the encoder returns the flag.
            writer.write(buffer, 0, endOfStream = true)
        } catch (e: Exception) {
            // A failure is only logged; the finally still stops the codec, closes the file and
            // turns isRecording false.
            Log.e(TAG, "Recording failed", e)
        } finally {
            recording = false
            try {
                // Errors from an encoder already in a failed state are ignored so the file close
                // still runs.
                codec.stop()
                codec.release()
            } catch (e: Exception) {
            }
            synchronized(fileLock) {
                output?.close()
                output = null
            }
            // audioRecord and the suppressor are left for stop() to release.
            encoder = null
        }
    }

    /**
     * Queues PCM into the encoder in pieces that fit its input buffers and writes every encoded
     * chunk to the file, starting with the "fLaC" marker as AudioTrimmer does.
     */
    private inner class EncoderWriter(private val codec: MediaCodec, private val rate: Int, private val frameBytes: Int) {
        private val info = MediaCodec.BufferInfo()
        private var framesQueued = 0L
        private var firstOutput = true

        fun write(data: ByteArray, size: Int, endOfStream: Boolean) {
            var offset = 0
            // With endOfStream set, the loop continues after the data is queued until one buffer
            // carries the end flag.
            while (offset < size || endOfStream) {
                // Waits up to 10 ms for an input buffer; output is drained on each pass, which
                // lets the encoder free input buffers.
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val input = codec.getInputBuffer(index)!!
                    input.clear()
                    // Rounded down to whole frames so no frame splits across buffers. Example: a 4
                    // 096-byte buffer with 6-byte frames takes 4 092.
                    val count = minOf(input.remaining() / frameBytes * frameBytes, size - offset)
                    input.put(data, offset, count)
                    // Timestamps follow queued frames, not wall time: after 48 000 frames at 48
                    // kHz, the next buffer is stamped 1 000 000 µs.
                    val ptsUs = framesQueued * 1_000_000L / rate
                    framesQueued += count / frameBytes
                    offset += count
                    val last = endOfStream && offset >= size
                    codec.queueInputBuffer(index, 0, count, ptsUs, if (last) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    if (last) {
                        drain(untilEndOfStream = true)
                        return
                    }
                }
                drain(untilEndOfStream = false)
            }
        }

        private fun drain(untilEndOfStream: Boolean) {
            while (true) {
                // Without end-of-stream it polls once without waiting and returns when empty; at
                // end-of-stream it waits in 10 ms steps until the flagged buffer appears.
                val index = codec.dequeueOutputBuffer(info, if (untilEndOfStream) TIMEOUT_US else 0L)
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEndOfStream) return
                // Other negative codes, such as format or buffer changes, are skipped and write
                // nothing.
                if (index < 0) continue
                val buffer = codec.getOutputBuffer(index)!!
                val chunk = ByteArray(info.size)
                buffer.position(info.offset)
                buffer.limit(info.offset + info.size)
                buffer.get(chunk)
                synchronized(fileLock) {
                    val out = output!!
                    // Checked on the first chunk only; firstOutput is cleared even when the chunk
                    // already starts with the marker.
                    if (firstOutput && !(chunk.size >= 4 && String(chunk, 0, 4, Charsets.ISO_8859_1) == "fLaC")) {
                        out.write(FLAC_MARKER)
                    }
                    firstOutput = false
                    out.write(chunk)
                }
                // The flagged buffer is written like any other before the drain returns.
                val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                codec.releaseOutputBuffer(index, false)
                if (end) return
            }
        }
    }

    private companion object {
        const val TAG = "SoumariAudioRecorder"
        const val FLAC_MIME = "audio/flac"
        const val TIMEOUT_US = 10000L
        val FLAC_MARKER = byteArrayOf(0x66, 0x4C, 0x61, 0x43)

        /** About -1 dBFS. */
        const val LIMITER_THRESHOLD = 0.891f
        /**
         * Auto gain aims the raw input peak at half of full scale, about −6 dBFS, with at most 8×
         * gain.
         */
        const val AGC_TARGET = 0.5f
        const val AGC_MAX_GAIN = 8f
        /**
         * Each buffer closes 5% of the gap when gain rises; buffers are at least 100 ms long.
         */
        const val AGC_RISE = 0.05f

        /**
         * Must be a power of two for the radix-2 fft.
         */
        const val FFT_SIZE = 1024
        const val BAND_COUNT = 64
        const val MIN_HZ = 20f
        const val MAX_HZ = 20000f

        /**
         * Hann-windowed FFT magnitudes grouped into log-spaced bands from 20 Hz, mapped from
         * -90..0 dBFS onto 0..1.
         */
        fun computeBands(samples: FloatArray, rate: Int): FloatArray {
            // Symmetric Hann window over the FFT_SIZE samples, with N − 1 in the denominator.
            val re = FloatArray(FFT_SIZE) { i -> samples[i] * (0.5f - 0.5f * cos(2.0 * PI * i / (FFT_SIZE - 1)).toFloat()) }
            val im = FloatArray(FFT_SIZE)
            fft(re, im)
            // For real input the upper half of the bins mirrors the lower half, so only the lower
            // half is used.
            val bins = FFT_SIZE / 2
            val binHz = rate.toFloat() / FFT_SIZE
            // Capped at the Nyquist frequency: at a 16 kHz rate, top is 8 000 Hz.
            val top = minOf(MAX_HZ, rate / 2f)
            val bands = FloatArray(BAND_COUNT)
            for (b in 0 until BAND_COUNT) {
                // At 48 kHz each band is 1000^(1/64) ≈ 1.114 times the one below, so band 0 spans
                // 20–22.3 Hz. With 46.875 Hz bins, the lowest bands all read bin 1 and show the
                // same level.
                val lowHz = MIN_HZ * (top / MIN_HZ).pow(b.toFloat() / BAND_COUNT)
                val highHz = MIN_HZ * (top / MIN_HZ).pow((b + 1).toFloat() / BAND_COUNT)
                // Bin 0, the DC component, is never included.
                val first = (lowHz / binHz).toInt().coerceIn(1, bins - 1)
                val last = (highHz / binHz).toInt().coerceIn(first, bins - 1)
                var magnitude = 0f
                for (k in first..last) magnitude = maxOf(magnitude, sqrt(re[k] * re[k] + im[k] * im[k]))
                // A full-scale sine peaks at about FFT_SIZE / 4 through the Hann window.
                val db = 20f * log10(magnitude / (FFT_SIZE / 4f) + 1e-9f)
                // Example: a magnitude of 256 (FFT_SIZE / 4) is 0 dB and maps to 1.0, −45 dB maps
                // to 0.5, and anything below −90 dB maps to 0.
                bands[b] = ((db + 90f) / 90f).coerceIn(0f, 1f)
            }
            return bands
        }

        /** In-place iterative radix-2 FFT. */
        fun fft(re: FloatArray, im: FloatArray) {
            val n = re.size
            var j = 0
            // Bit-reversal permutation: j steps through the bit-reversed counter, and each pair is
            // swapped once because only i < j swaps.
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) {
                    j = j xor bit
                    bit = bit shr 1
                }
                j = j xor bit
                if (i < j) {
                    var t = re[i]; re[i] = re[j]; re[j] = t
                    t = im[i]; im[i] = im[j]; im[j] = t
                }
            }
            // Butterfly stages with len doubling up to n; each twiddle factor is computed in
            // double precision before being narrowed to float.
            var len = 2
            while (len <= n) {
                val angle = -2.0 * PI / len
                for (start in 0 until n step len) {
                    for (k in 0 until len / 2) {
                        val wr = cos(angle * k).toFloat()
                        val wi = sin(angle * k).toFloat()
                        val a = start + k
                        val b = a + len / 2
                        val xr = re[b] * wr - im[b] * wi
                        val xi = re[b] * wi + im[b] * wr
                        re[b] = re[a] - xr
                        im[b] = im[a] - xi
                        re[a] += xr
                        im[a] += xi
                    }
                }
                len = len shl 1
            }
        }
    }
}
