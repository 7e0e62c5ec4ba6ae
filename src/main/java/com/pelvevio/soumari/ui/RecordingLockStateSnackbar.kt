/*
 * Shows a snackbar saying whether recording controls are locked or unlocked, chosen from a shared
 * mutable flag.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal class RecordingLockStateSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val controlsLocked: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The flag is read when invoke runs, so a toggle made beforehand shows its new state; only
        // the locked message adds the MORE hint.
        val message = if (controlsLocked.value) {
            "Recording controls locked. Open MORE to unlock."
        } else {
            "Recording controls unlocked."
        }
        snackbarHostState.showSnackbar(message = message)
    }
}
