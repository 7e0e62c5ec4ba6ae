/*
 * Shows a snackbar with the formatted recording time and the marker type text as passed in, or a
 * prompt to start recording before adding typed markers.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showTypedMarkerSnackbar(
    snackbarHostState: SnackbarHostState,
    added: Boolean,
    recordingDuration: Long,
    markerType: String,
) {
    snackbarHostState.showSnackbar(
        if (added) "${formatDuration(recordingDuration)} $markerType marker added." else "Start recording to add typed markers.",
    )
}
