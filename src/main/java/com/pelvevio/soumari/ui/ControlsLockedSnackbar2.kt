/*
 * Shows a file-private snackbar saying controls are locked and pointing to MORE; invoke suspends
 * until it is dismissed.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

private class ControlsLockedSnackbar2(
    private val snackbarHostState: SnackbarHostState
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message = "Controls are locked. Open MORE to unlock.")
    }
}
