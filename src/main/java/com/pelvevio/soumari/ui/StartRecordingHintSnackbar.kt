/*
 * Shows a fixed hint that controls can only be locked once recording starts; invoke suspends until
 * the snackbar is dismissed.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

internal class StartRecordingHintSnackbar(
    private val snackbarHostState: SnackbarHostState
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message = "Start recording to lock controls.")
    }
}
