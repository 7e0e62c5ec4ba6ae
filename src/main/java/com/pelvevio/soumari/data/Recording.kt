package com.pelvevio.soumari.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * One saved audio file. markers, typedMarkers and notes are kept as JSON text through
 * RecordingConverters.
 */
@Entity(tableName = "recordings")
@TypeConverters(RecordingConverters::class)
data class Recording(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val filePath: String,
    val timestamp: Long,
    val durationMs: Long,
    val category: String,
    val sampleRate: Int = 48_000,
    val bitDepth: Int = 16,
    val channels: Int = 1,
    val markers: List<Long> = emptyList(),
    val typedMarkers: List<RecordingMarker> = emptyList(),
    val notes: List<RecordingNote> = emptyList()
) {
    /**
     * Derived, not a column: true when the recording has typed markers or notes.
     */
    val isBookmarked: Boolean
        get() = typedMarkers.isNotEmpty() || notes.isNotEmpty()
}
