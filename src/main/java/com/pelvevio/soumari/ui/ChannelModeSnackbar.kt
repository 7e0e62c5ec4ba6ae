/*
 * Shows a snackbar naming the new channel mode, or says channel changes are locked while
 * recording.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showChannelModeSnackbar(snackbarHostState: SnackbarHostState, changed: Boolean, newChannels: Int) {
    // Only 1 reads Mono here; every other count reads Stereo.
    snackbarHostState.showSnackbar(
        if (changed) "Channel mode set to ${if (newChannels == 1) "Mono" else "Stereo"}." else "Channel changes are locked while recording.",
    )
}
