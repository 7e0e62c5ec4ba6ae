/*
 * Serializable value pairing a timestampMs position with a free-form type string.
 */
package com.pelvevio.soumari.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordingMarker(
    val timestampMs: Long,
    val type: String
)
