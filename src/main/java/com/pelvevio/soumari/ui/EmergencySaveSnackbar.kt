/*
 * Shows a snackbar confirming the flush when checkpointed is true, otherwise saying the save works
 * only during recording.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showEmergencySaveSnackbar(snackbarHostState: SnackbarHostState, checkpointed: Boolean) {
    snackbarHostState.showSnackbar(
        if (checkpointed) "Emergency save: Disk buffers flushed and synced." else "Emergency save is available during recording.",
    )
}
