package com.pelvevio.soumari.ui

/**
 * Pushes the remaining time text to the session manager.
 */
class RemainingTimeUpdate(
    private val model: RecordingViewModel,
    private val hours: Long,
    private val minutes: Long
) {
    /**
     * Values are neither padded nor range-checked, so 1 and 5 give "1h 5m".
     */
    suspend operator fun invoke() {
        model.sessionManager.updateRemainingTimeText("${hours}h ${minutes}m")
    }
}
