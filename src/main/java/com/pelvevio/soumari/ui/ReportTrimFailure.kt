/*
 * Posts a failure message and clears trim progress, but unlike finishTrimSuccess leaves the
 * trimmer open.
 */
package com.pelvevio.soumari.ui

fun RecordingViewModel.reportTrimFailure() {
    _uiError.value = "Failed to trim audio."
    _trimProgress.value = null
}
