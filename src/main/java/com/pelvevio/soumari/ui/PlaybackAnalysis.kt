/*
 * Holds waveform samples and spectrogram frames; empty() holds neither.
 */
package com.pelvevio.soumari.ui

internal data class PlaybackAnalysis(
    val waveformSamples: FloatArray,
    val spectrogramFrames: List<FloatArray>
) {
    companion object {
        fun empty() = PlaybackAnalysis(FloatArray(0), emptyList())
    }
}
