/*
 * Posts a success message, clears trim progress and closes the trimmer.
 */
package com.pelvevio.soumari.ui

fun RecordingViewModel.finishTrimSuccess() {
    _uiError.value = "Recording trimmed and saved as new file."
    _trimProgress.value = null
    closeTrimmer()
}
