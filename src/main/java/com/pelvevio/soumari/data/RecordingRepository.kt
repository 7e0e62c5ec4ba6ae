/*
 * Puts the recording and transcription DAOs behind one object. Reads come back as Flows for
 * callers to collect, while writes and single lookups are suspend calls that must run inside a
 * coroutine. Each method forwards straight to one DAO call, with no caching or transformation of
 * its own. The category and bookmark streams are both built from the same allRecordings flow, so
 * they depend only on recordingDao.
 */
package com.pelvevio.soumari.data

import com.pelvevio.soumari.ui.BookmarksFlow
import com.pelvevio.soumari.ui.CategoriesFlow
import com.pelvevio.soumari.ui.bookmarks.Bookmark
import kotlinx.coroutines.flow.Flow

class RecordingRepository(
    private val recordingDao: RecordingDao,
    private val transcriptionDao: TranscriptionDao
) {

    val allRecordings: Flow<List<Recording>> = recordingDao.getAllRecordings()
    val allTranscriptions: Flow<List<Transcription>> = transcriptionDao.getAllTranscriptions()
    /**
     * This must stay below allRecordings, because Kotlin runs property initializers in declaration
     * order and would otherwise pass null here.
     */
    val allCategories: Flow<List<String>> = CategoriesFlow(allRecordings)
    val allBookmarks: Flow<List<Bookmark>> = BookmarksFlow(allRecordings)

    fun searchRecordings(query: String): Flow<List<Recording>> =
        recordingDao.searchRecordings(query)

    suspend fun insertRecording(recording: Recording) = recordingDao.insertRecording(recording)

    suspend fun updateRecording(recording: Recording) = recordingDao.updateRecording(recording)

    suspend fun deleteRecording(recording: Recording) = recordingDao.deleteRecording(recording)

    suspend fun getRecordingById(id: Long) = recordingDao.getRecordingById(id)

    suspend fun insertTranscription(transcription: Transcription) =
        transcriptionDao.insertTranscription(transcription)

    suspend fun getTranscriptionByRecordingId(recordingId: Long) =
        transcriptionDao.getTranscriptionByRecordingId(recordingId)

    suspend fun deleteTranscription(transcription: Transcription) =
        transcriptionDao.deleteTranscription(transcription)
}
