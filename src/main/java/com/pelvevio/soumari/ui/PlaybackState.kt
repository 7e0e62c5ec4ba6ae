/*
 * Holds an immutable snapshot of playback status, position, duration, gain and error, defaulting
 * to idle.
 */
package com.pelvevio.soumari.ui

data class PlaybackState(
    val isPlaying: Boolean = false,
    val currentlyPlayingFilePath: String? = null,
    val progressMs: Long = 0,
    val totalDurationMs: Long = 0,
    val isPreparing: Boolean = false,
    val playbackGainDb: Float = 0f,
    val error: String? = null
)
