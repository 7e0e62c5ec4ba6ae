/*
 * Room access to the transcriptions table: a Flow of all rows in id order, plus suspend insert,
 * delete and lookup by recording.
 */
package com.pelvevio.soumari.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TranscriptionDao {
    @Query("SELECT * FROM transcriptions ORDER BY id")
    fun getAllTranscriptions(): Flow<List<Transcription>>

    /**
     * REPLACE overwrites a row whose id already exists; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTranscription(transcription: Transcription): Long

    @Delete
    suspend fun deleteTranscription(transcription: Transcription)

    /**
     * LIMIT 1 picks a single row even if several share a recording; returns null when none.
     */
    @Query("SELECT * FROM transcriptions WHERE recordingId = :recordingId LIMIT 1")
    suspend fun getTranscriptionByRecordingId(recordingId: Long): Transcription?
}
