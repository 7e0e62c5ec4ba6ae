/*
 * Shows a snackbar with the given error text after a fixed authentication prefix, suspending until
 * it is dismissed.
 */
package com.pelvevio.soumari.ui

import androidx.compose.material3.SnackbarHostState

internal class AuthErrorSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val error: String
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message = "Authentication error: $error")
    }
}
