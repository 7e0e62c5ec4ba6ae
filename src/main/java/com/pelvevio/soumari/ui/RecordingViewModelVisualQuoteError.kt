/*
 * Reports a failed visual quote by setting a fixed UI error message.
 */
package com.pelvevio.soumari.ui

private fun RecordingViewModel.visualQuoteError() {
    _uiError.value = "Failed to generate visual quote."
}
