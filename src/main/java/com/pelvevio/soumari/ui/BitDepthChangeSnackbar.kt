/*
 * Suspends while a snackbar names the new bit depth with the current sample rate and channel
 * values, or says quality changes are locked while recording.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

suspend fun showBitDepthChangeSnackbar(
    snackbarHostState: SnackbarHostState,
    changed: Boolean,
    selectedBitDepth: Int,
    sampleRate: State<Int>,
    channels: State<Int>,
) {
    // Dividing by 1000.0 gives a Double, so 44100 shows as "44.1" and 48000 as "48.0"; only 2
    // channels reads Stereo.
    snackbarHostState.showSnackbar(
        if (changed) {
            "Recording quality set to ${sampleRate.value / 1000.0} kHz / $selectedBitDepth-bit / ${if (channels.value == 2) "Stereo" else "Mono"} / FLAC."
        } else {
            "Quality changes are locked while recording."
        },
    )
}
