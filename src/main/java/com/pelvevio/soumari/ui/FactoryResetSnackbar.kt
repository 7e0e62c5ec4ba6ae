/*
 * Confirms a factory reset in a snackbar, then switches the shared selected tab to Recorder.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal class FactoryResetSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val selectedTab: MutableState<SoumariTab>
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message = "Factory Reset Complete. All data purged.")
        // showSnackbar has returned by this point, so the tab changes only once the snackbar is
        // dismissed.
        selectedTab.value = SoumariTab.Recorder
    }
}
