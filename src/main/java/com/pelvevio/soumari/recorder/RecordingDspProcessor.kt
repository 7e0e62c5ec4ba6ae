/*
 * Runs one multi-channel audio frame through an effect chain in place. The chain is high-pass
 * filtering, a hum notch, click limiting, gain, a peak limiter and a noise gate. Each filter keeps
 * its previous samples in per-channel arrays, so frames must be passed in playback order for the
 * filters to run continuously. The gate's envelope is one value shared by all channels and
 * persists between calls.
 */
package com.pelvevio.soumari.recorder

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class RecordingDspProcessor(private val sampleRate: Int, private val channels: Int) {

    // --- DSP Filter States ---

    // Low-Cut & Wind Reduction
    private val hpfPrevX = FloatArray(channels)
    private val hpfPrevY = FloatArray(channels)
    /**
     * One-pole high-pass: an alpha nearer 1 gives a lower cutoff, so the wind filter's 0.94 cuts
     * higher than this.
     */
    private val hpfAlpha = 0.985f

    private val windAlpha = 0.94f
    private val windPrevX = FloatArray(channels)
    private val windPrevY = FloatArray(channels)

    // Hum notch filter (biquad)
    private val humFreq = 50f
    /**
     * At 48000 Hz, w0 = 2π·50/48000 ≈ 0.00654 rad, giving humAlpha ≈ 0.000327 with Q 10, a very
     * narrow notch.
     */
    private val humW0 = 2f * Math.PI.toFloat() * humFreq / sampleRate
    private val humQ = 10f
    private val humAlpha = sin(humW0) / (2f * humQ)

    private val humA0 = 1f + humAlpha
    private val humA1 = -2f * cos(humW0)
    private val humA2 = 1f - humAlpha
    private val humB0 = 1f
    /**
     * Setting b0 = b2 = 1 and b1 = a1 puts zeros exactly at w0, so 50 Hz is removed while nearby
     * frequencies pass.
     */
    private val humB1 = humA1
    private val humB2 = 1f

    private val humPrevX1 = FloatArray(channels)
    private val humPrevX2 = FloatArray(channels)
    private val humPrevY1 = FloatArray(channels)
    private val humPrevY2 = FloatArray(channels)

    // De-Click
    private val deClickThreshold = 0.25f
    private val deClickPrev = FloatArray(channels)

    // NR (Gated)
    var envelope = 0f
    private val attack = 0.05f
    private val release = 0.005f
    private val gateThreshold = 0.002f

    /**
     * Process a single frame of audio in place.
     * Returns the final peak of the processed frame.
     */
    fun processFrame(
        samples: FloatArray,
        lowCutEnabled: Boolean,
        windReductionEnabled: Boolean,
        humRemovalEnabled: Boolean,
        deClickEnabled: Boolean,
        gainMultiplier: Float,
        limiterEnabled: Boolean,
        limiterThreshold: Float,
        noiseReductionEnabled: Boolean,
        noiseReductionMode: String
    ): Float {
        var peak = 0f

        // Pass 1: Filters
        for (ch in 0 until channels) {
            var x = samples[ch]

            if (lowCutEnabled) {
                val y = hpfAlpha * (hpfPrevY[ch] + x - hpfPrevX[ch])
                hpfPrevX[ch] = x
                hpfPrevY[ch] = y
                x = y
            }

            if (windReductionEnabled) {
                val y = windAlpha * (windPrevY[ch] + x - windPrevX[ch])
                windPrevX[ch] = x
                windPrevY[ch] = y
                x = y
            }

            if (humRemovalEnabled) {
                val y =
                    (humB0 / humA0) * x +
                            (humB1 / humA0) * humPrevX1[ch] +
                            (humB2 / humA0) * humPrevX2[ch] -
                            (humA1 / humA0) * humPrevY1[ch] -
                            (humA2 / humA0) * humPrevY2[ch]

                // Histories shift before the new values are stored; reversing this would lose the
                // two-samples-back terms.
                humPrevX2[ch] = humPrevX1[ch]
                humPrevX1[ch] = x
                humPrevY2[ch] = humPrevY1[ch]
                humPrevY1[ch] = y
                x = y
            }

            if (deClickEnabled) {
                val diff = x - deClickPrev[ch]
                // With limiterThreshold 1.0 the step limit is 0.2625, so a jump from 0 to 0.4
                // becomes 0.2625.
                val threshold = 1.05f * limiterThreshold * deClickThreshold
                if (abs(diff) > threshold) {
                    x = deClickPrev[ch] + (if (diff > 0) threshold else -threshold)
                }
                deClickPrev[ch] = x
            }

            if (gainMultiplier != 1.0f) {
                x *= gainMultiplier
            }

            samples[ch] = x
            val absX = abs(x)
            if (absX > peak) peak = absX
        }

        // Limiter
        if (limiterEnabled && peak > limiterThreshold) {
            // Scaling every channel by the same factor keeps their balance; peak 1.5 with
            // threshold 1.0 gives 0.667.
            val reduction = limiterThreshold / peak
            for (ch in 0 until channels) samples[ch] *= reduction
            peak = limiterThreshold
        }

        // Pass 2: NR
        for (ch in 0 until channels) {
            var x = samples[ch]
            // Any other mode string leaves the samples untouched, and both named modes behave
            // identically here.
            if (noiseReductionEnabled && (noiseReductionMode == "Light" || noiseReductionMode == "Aggressive")) {
                val currentAmp = abs(x) / limiterThreshold
                // Attack 0.05 is ten times release 0.005, so the envelope rises quickly and decays
                // slowly.
                envelope = if (currentAmp > envelope) envelope + attack * (currentAmp - envelope)
                else envelope + release * (currentAmp - envelope)

                // An envelope of 0.001 gives gain 0.5, and the gain never drops below 0.1.
                val gain = if (envelope < gateThreshold) (envelope / gateThreshold).coerceIn(0.1f, 1f) else 1f
                x *= gain
            }
            samples[ch] = x
        }

        // This peak is taken before the gate pass, which can only lower samples.
        return peak
    }
}
