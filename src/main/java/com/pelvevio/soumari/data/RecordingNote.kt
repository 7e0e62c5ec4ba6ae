/*
 * Serializable value pairing a timestampMs position with free-text note content.
 */
package com.pelvevio.soumari.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordingNote(
    val timestampMs: Long,
    val text: String
)
