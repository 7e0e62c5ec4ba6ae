/*
 * Playback contract. playFile starts a file with options for seek precision, normalization,
 * silence skipping, gain and noise reduction. pause, resume, stop, seekTo and setPlaybackGainDb
 * control playback afterwards.
 */
package com.pelvevio.soumari.recorder

import java.io.File

interface AudioPlayer {
    val isPlaying: Boolean
    val duration: Long
    val currentPosition: Long

    fun playFile(
        file: File,
        startPositionMs: Long = 0L,
        highPrecisionSeeking: Boolean = true,
        normalizePlayback: Boolean = false,
        extremeNormalizePlayback: Boolean = false,
        skipSilence: Boolean = false,
        gainDb: Float = 0f,
        noiseReductionEnabled: Boolean = false,
        noiseReductionMode: String = "System"
    )

    fun pause()

    fun resume()

    fun stop()

    fun seekTo(positionMs: Long)

    fun setPlaybackGainDb(gainDb: Float)
}
