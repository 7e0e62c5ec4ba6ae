/*
 * Suspends while a snackbar names the new sample rate with the current bit depth and channels, or
 * says quality changes are locked while recording.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

suspend fun showSampleRateChangeSnackbar(
    snackbarHostState: SnackbarHostState,
    changed: Boolean,
    selectedSampleRate: Int,
    bitDepth: State<Int>,
    channels: State<Int>,
) {
    // Double division turns 96000 into "96.0" and 22050 into "22.05".
    snackbarHostState.showSnackbar(
        if (changed) {
            "Recording quality set to ${selectedSampleRate / 1000.0} kHz / ${bitDepth.value}-bit / ${if (channels.value == 2) "Stereo" else "Mono"} / FLAC."
        } else {
            "Quality changes are locked while recording."
        },
    )
}
