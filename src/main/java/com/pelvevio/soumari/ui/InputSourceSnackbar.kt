/*
 * Shows a snackbar confirming an input source change, or says source changes are locked while
 * recording.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showInputSourceSnackbar(snackbarHostState: SnackbarHostState, changed: Boolean) {
    snackbarHostState.showSnackbar(
        if (changed) "Input source updated." else "Source changes are locked while recording.",
    )
}
