/*
 * Turns up to 30 s of 16 kHz samples into an 80 x 3000 normalized log-mel array. calculate pads
 * the input, slides a Hann-windowed frame across it and gets each frame's power spectrum from a
 * direct DFT using the precomputed cosine and sine tables. It then weights that spectrum with
 * melFilters, takes log10, and clamps and rescales against the maximum of the whole array.
 * melFilters starts as a computed triangular bank; loadFilters may replace it before calculate,
 * and a failed load keeps the current filters.
 */
package com.pelvevio.soumari.transcribe

import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

class MelSpectrogram {

    private companion object {
        const val TAG = "MelSpectrogram"
        const val SAMPLE_RATE = 16000
        const val WINDOW_SIZE = 400
        const val HOP_LENGTH = 160
        /**
         * Equal to WINDOW_SIZE, so a windowed frame is the whole DFT input with no zero padding.
         */
        const val N_FFT = 400 // FFT bins = N_FFT / 2 + 1 = 201

        // Whisper uses 80 mel filter banks
        const val N_MELS = 80
        const val F_MIN = 0f
        const val F_MAX = 8000f // 8 kHz
        /**
         * loadFilters reads exactly these bytes as three little-endian ints before any filter
         * data.
         */
        const val FILTER_HEADER_BYTES = 12 // magic + n_mels + n_fft
    }

    // Pre-calculated Hann window
    private val hannWindow = FloatArray(WINDOW_SIZE) { i ->
        0.5f * (1f - cos(2 * PI * i / WINDOW_SIZE)).toFloat()
    }

    // Pre-calculated mel filters — loaded from the vocab file if available, otherwise computed
    private var melFilters: Array<FloatArray> = createMelFilters()

    // Pre-calculated DFT tables for speed
    private val dftCos = Array(N_FFT / 2 + 1) { k ->
        FloatArray(N_FFT) { n ->
            cos(2 * PI * k * n / N_FFT).toFloat()
        }
    }
    /**
     * Negated to match the usual exp(-i...) sign; the power spectrum squares it, so the sign does
     * not change the result.
     */
    private val dftSin = Array(N_FFT / 2 + 1) { k ->
        FloatArray(N_FFT) { n ->
            -sin(2 * PI * k * n / N_FFT).toFloat()
        }
    }


    /**
     * Loads Whisper's real mel filterbank from a vocab companion file.
     * Format: int32 magic, int32 n_mels, int32 n_fft (followed by n_mels * n_fft float32 filter values)
     *
     * If the file can't be loaded, the pre-computed (approximate) filters are kept.
     */
    fun loadFilters(vocabFile: File): Boolean {
        // Any exception, such as a missing file or an I/O error, ends as false with melFilters
        // unchanged.
        return try {
            vocabFile.inputStream().use { stream ->
                val headerBytes = ByteArray(FILTER_HEADER_BYTES)
                // A read returning fewer bytes than the header returns false before anything is
                // parsed.
                if (stream.read(headerBytes) != FILTER_HEADER_BYTES) return false

                val buffer = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN)
                val magic = buffer.int
                val nMels = buffer.int
                val nFft = buffer.int
                // The magic value is only turned back into four ASCII characters for the warning
                // below; the check that follows does not test it.
                val magicText = ByteBuffer.allocate(Int.SIZE_BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(magic)
                    .array()
                    .toString(Charsets.US_ASCII)

                // nFft here is a bin count, so only 80 and 201 are accepted, matching the mag
                // array and loop bounds in calculate.
                if (nMels != N_MELS || nFft != N_FFT / 2 + 1) {
                    Log.w(TAG, "Unexpected mel filter header in ${vocabFile.name}: magic=$magicText nMels=$nMels nFft=$nFft")
                    return false
                }

                // 80 * 201 * 4 = 64320 bytes of float32 data.
                val filterBytes = ByteArray(nMels * nFft * 4)
                if (stream.read(filterBytes) != filterBytes.size) return false

                val fb = ByteBuffer.wrap(filterBytes).order(ByteOrder.LITTLE_ENDIAN)
                // Row-major: each filter takes the next 201 floats in order, and the field is
                // replaced only after the whole block was read.
                melFilters = Array(nMels) { FloatArray(nFft) { fb.float } }
                Log.d(TAG, "Loaded Whisper mel filters from ${vocabFile.name}")
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not load Whisper mel filters from ${vocabFile.name}", e)
            false
        }
    }

    /**
     * Calculates the mel spectrogram for a 30s audio chunk.
     * Whisper expects a [80, 3000] tensor (80 mel bins, 3000 frames).
     */
    fun calculate(samples: FloatArray): Array<FloatArray> {
        // 3000 frames at a hop of 160 span 480000 samples, which is 30 s at 16 kHz.
        val nFrames = 3000
        val padded = FloatArray(480000)
        // Longer input is cut to its first 480000 samples; shorter input is zero-filled at the
        // end.
        System.arraycopy(samples, 0, padded, 0, minOf(samples.size, padded.size))

        val melSpectrogram = Array(N_MELS) { FloatArray(nFrames) }
        val frame = FloatArray(N_FFT)
        val mag = FloatArray(N_FFT / 2 + 1)

        for (t in 0 until nFrames) {
            // Frame centered at t * hopLength
            val start = t * HOP_LENGTH - WINDOW_SIZE / 2

            // Apply Hann window with reflect padding
            for (i in 0 until WINDOW_SIZE) {
                val sampleIdx = start + i
                // reflectIndex mirrors without repeating the edge sample, e.g. -3 becomes 3 and
                // 480000 becomes 479998.
                frame[i] = padded[reflectIndex(sampleIdx, padded.size)] * hannWindow[i]
            }

            // Calculate power spectrum
            calculatePowerSpectrum(frame, mag)

            // Apply mel filters
            for (m in 0 until N_MELS) {
                var melValue = 0f
                for (k in 0 until N_FFT / 2 + 1) {
                    melValue += mag[k] * melFilters[m][k]
                }
                melSpectrogram[m][t] = melValue
            }

            // Log-mel with Whisper's normalization (clamp at 1e-10)
            for (m in 0 until N_MELS) {
                // The 1e-10 floor caps the lowest value at -10 and keeps log10 away from zero.
                melSpectrogram[m][t] = log10(max(melSpectrogram[m][t], 1e-10f).toDouble()).toFloat()
            }
        }

        // Whisper-specific normalization: clamp floor at (max - 8.0), then scale
        var maxValue = melSpectrogram[0].maxOrNull() ?: -10f
        for (m in 1 until N_MELS) {
            maxValue = max(maxValue, melSpectrogram[m].maxOrNull() ?: -10f)
        }
        val clampFloor = maxValue - 8.0f
        for (m in 0 until N_MELS) {
            for (t in 0 until nFrames) {
                val clamped = max(melSpectrogram[m][t], clampFloor)
                melSpectrogram[m][t] = (clamped + 4.0f) / 4.0f
            }
        }

        return melSpectrogram
    }

    /**
     * Plain O(bins x samples) DFT; output[k] receives the squared magnitude of bin k, and output's
     * length sets how many bins are computed.
     */
    private fun calculatePowerSpectrum(frame: FloatArray, output: FloatArray) {
        for (k in output.indices) {
            var realPart = 0f
            var imagPart = 0f
            val cosTable = dftCos[k]
            val sinTable = dftSin[k]
            for (n in frame.indices) {
                val value = frame[n]
                realPart += cosTable[n] * value
                imagPart += sinTable[n] * value
            }
            output[k] = realPart * realPart + imagPart * imagPart
        }
    }

    private fun reflectIndex(index: Int, size: Int): Int {
        // Without this guard a size of 1 would loop forever, since 1 maps to -1 and back.
        if (size <= 1) return 0
        var current = index
        // Loops because one reflection can still land outside the range when the index is far out.
        while (current < 0 || current >= size) {
            current = if (current < 0) {
                -current
            } else {
                2 * size - current - 2
            }
        }
        return current
    }

    private fun createMelFilters(): Array<FloatArray> {
        // Simplified mel filter bank creation
        val melMin = freqToMel(F_MIN)
        val melMax = freqToMel(F_MAX)
        // 82 points evenly spaced in mel define 80 triangles; filter m rises from point m-1, peaks
        // at m and falls to m+1.
        val melPoints = FloatArray(N_MELS + 2) { i ->
            melMin + i * (melMax - melMin) / (N_MELS + 1)
        }

        val hzPoints = melPoints.map { melToFreq(it) }.toFloatArray()
        // Floors Hz to a bin index, e.g. 8000 Hz becomes 8000 * 400 / 16000 = 200. Points that
        // share a bin leave an empty loop, so the divisions below never see zero.
        val fftBins = hzPoints.map { (it * N_FFT / SAMPLE_RATE).toInt() }.toIntArray()

        val filters = Array(N_MELS) { FloatArray(N_FFT / 2 + 1) { 0f } }
        for (m in 1..N_MELS) {
            for (k in fftBins[m - 1] until fftBins[m]) {
                // Rising edge: 0 at the left point, growing toward 1 just before the peak bin.
                filters[m - 1][k] = (k - fftBins[m - 1]).toFloat() / (fftBins[m] - fftBins[m - 1])
            }
            for (k in fftBins[m] until fftBins[m + 1]) {
                // Falling edge: exactly 1 at the peak bin, shrinking toward 0 before the right
                // point.
                filters[m - 1][k] = 1f - (k - fftBins[m]).toFloat() / (fftBins[m + 1] - fftBins[m])
            }
        }
        return filters
    }

    /**
     * melToFreq inverts freqToMel, so the 0 Hz and 8000 Hz end points round-trip.
     */
    private fun freqToMel(f: Float): Float = 2595f * log10(1f + f / 700f)
    private fun melToFreq(m: Float): Float = 700f * (10f.pow(m / 2595f) - 1f)
}
