/*
 * Suspends while a snackbar names the new channel count with the current sample rate and bit
 * depth, or says quality changes are locked while recording.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

suspend fun showChannelCountChangeSnackbar(
    snackbarHostState: SnackbarHostState,
    changed: Boolean,
    selectedChannels: Int,
    sampleRate: State<Int>,
    bitDepth: State<Int>,
) {
    // Any count other than 2, including 0, reads Mono, unlike the mode snackbar, where only 1
    // reads Mono.
    snackbarHostState.showSnackbar(
        if (changed) {
            "Recording quality set to ${sampleRate.value / 1000.0} kHz / ${bitDepth.value}-bit / ${if (selectedChannels == 2) "Stereo" else "Mono"} / FLAC."
        } else {
            "Quality changes are locked while recording."
        },
    )
}
