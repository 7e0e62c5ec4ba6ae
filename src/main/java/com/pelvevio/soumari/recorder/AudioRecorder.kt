/*
 * Recording contract. Callers set the format fields and enhancement toggles, then call start on an
 * output file and control it with pause, resume and stop. The level and spectrum values can be
 * read during recording.
 */
package com.pelvevio.soumari.recorder

import java.io.File

interface AudioRecorder {
    val isRecording: Boolean
    val isPaused: Boolean
    val maxAmplitude: Float
    // Frequency spectrum data
    val spectrumBands: FloatArray
    // Audio parameters
    var sampleRate: Int
    var channels: Int
    var bitDepth: Int
    var audioSource: Int
    // Audio Enhancements
    val isAutoGainControlEnabled: Boolean
    val isLowCutFilterEnabled: Boolean
    val isSoftwareLimiterEnabled: Boolean

    fun setAutoGainControl(enabled: Boolean)
    fun setLowCutFilter(enabled: Boolean)
    fun setDeClick(enabled: Boolean)
    fun setNoiseReduction(enabled: Boolean)
    fun setGain(gain: Float)
    fun setNoiseReductionMode(mode: String)
    fun setWindReduction(enabled: Boolean)
    fun setSoftwareLimiter(enabled: Boolean)
    fun setHumRemoval(enabled: Boolean)

    fun start(outputFile: File)
    fun pause()
    fun resume()
    fun stop()
    /**
     * The default does nothing, so callers may invoke checkpoint on any implementation; only
     * implementations that override it act on it.
     */
    fun checkpoint() {
        // No-op by default
    }
}
