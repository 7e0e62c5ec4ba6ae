/*
 * Shows a snackbar saying whether the screen will stay awake during recording, chosen from the
 * view model's keepScreenAwake flag.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

internal class KeepAwakeSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: RecordingViewModel
) {
    suspend operator fun invoke() {
        // The flag is read when invoke runs, so the message matches any toggle made before the
        // call.
        val message = if (viewModel.keepScreenAwake.value) {
            "Screen will stay awake during recording."
        } else {
            "Keep screen awake disabled."
        }
        snackbarHostState.showSnackbar(message = message)
    }
}
