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
    val sampleRate: Int = SettingsRepository.DEFAULT_SAMPLE_RATE,
    val bitDepth: Int = SettingsRepository.DEFAULT_BIT_DEPTH,
    val channels: Int = SettingsRepository.DEFAULT_CHANNELS,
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
