/*
 * Lifecycle states of a model file; Downloading carries progress, Error a message.
 */
package com.pelvevio.soumari.transcribe

sealed interface ModelStatus {
    data object Ready : ModelStatus
    data object NotDownloaded : ModelStatus
    data class Downloading(val progress: Float) : ModelStatus
    data class Error(val message: String) : ModelStatus
}
