package com.pelvevio.soumari.ui

/**
 * Data class representing saved recording metadata.
 */
data class SavedRecordingInfo(
    val title: String,
    val durationMs: Long,
    val category: String,
    val filePath: String
)
