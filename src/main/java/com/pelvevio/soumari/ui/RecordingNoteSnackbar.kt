/*
 * Shows a snackbar with the formatted recording time of a new note, or a prompt to start recording
 * first.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showRecordingNoteSnackbar(snackbarHostState: SnackbarHostState, recordingDuration: Long, added: Boolean) {
    val time = formatDuration(recordingDuration)
    snackbarHostState.showSnackbar(
        if (added) "$time note added." else "Start recording to add timestamped notes.",
    )
}
