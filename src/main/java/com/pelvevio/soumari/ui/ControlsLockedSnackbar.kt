/*
 * Shows a fixed snackbar saying controls are locked and pointing to MORE; invoke suspends until
 * the snackbar is dismissed.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

internal class ControlsLockedSnackbar(
    private val snackbarHostState: SnackbarHostState
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message = "Controls are locked. Open MORE to unlock.")
    }
}
