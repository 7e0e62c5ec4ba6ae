/*
 * Room entity holding one transcription of a recording. The cascading foreign key deletes these
 * rows when the parent recording is deleted, and recordingId is indexed so lookups by recording
 * avoid a full scan.
 */
package com.pelvevio.soumari.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "transcriptions",
    foreignKeys = [ForeignKey(
        entity = Recording::class,
        parentColumns = ["id"],
        childColumns = ["recordingId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index(value = ["recordingId"])]
)
data class Transcription(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recordingId: Long,
    val text: String,
    val summary: String? = null,
    val speakerTranscript: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val modelName: String = "Whisper"
)
