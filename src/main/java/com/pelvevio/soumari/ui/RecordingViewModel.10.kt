package com.pelvevio.soumari.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.recorder.AudioRecorder
import com.pelvevio.soumari.recorder.RecordingService
import com.pelvevio.soumari.recorder.RecordingSessionManager
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class RecordingViewModel(
    application: Application,
    private val repository: RecordingRepository,
    private val preferencesRepository: PreferencesRepository,
    private var recorder: AudioRecorder,
    private val savedStateHandle: androidx.lifecycle.SavedStateHandle,
    private val sessionManager: RecordingSessionManager
) : ViewModel() {

    private var isServiceBound = false
    private var recordingService: RecordingService? = null

    private var recordingTimerJob: Job? = null




    private fun startRecordingTimer() {
        // Cancel any previous loop so only one timer syncs the session at a time.
        recordingTimerJob?.cancel()
        recordingTimerJob = viewModelScope.launch {
            while (isActive) {
                // Delay comes first, so the first sync happens one second after the start.
                delay(1000)

                // Pull data from Service if bound
                if (isServiceBound) {
                    // A bound flag with a null service reports a duration of 0.
                    val serviceDuration = recordingService?.duration ?: 0L
                    sessionManager.syncState(serviceDuration, recorder.isRecording, recorder.isPaused)
                }
            }
        }
    }





    fun togglePlayback(recording: Recording) {
        viewModelScope.launch {
            playbackManager.playRecording(recording.filePath, settingsUiState.value)
        }
    }





    fun updatePlaybackGain(db: Float) {
        playbackManager.setPlaybackGainDb(db)
    }

    fun onRecordingDetailOpened(recording: Recording) {
        if (highPrecisionSeeking.value) {
            playbackCacheManager.prepareCache(recording)
        }
    }

    fun seekTo(recording: Recording, positionMs: Long) {
        viewModelScope.launch {
            playbackManager.seekTo(
                recording.filePath, 
                positionMs, 
                recording.durationMs, 
                settingsUiState.value
            )
        }
    }





    fun updateRecording(recording: Recording) {
        viewModelScope.launch {
            repository.updateRecording(recording)
        }
    }

    fun deleteRecording(recording: Recording) {
        viewModelScope.launch {
            // The database row goes first; the file is deleted only if it still exists.
            repository.deleteRecording(recording)
            val file = File(recording.filePath)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    fun renameCategory(oldName: String, newName: String) {
        // "All" and "Default" are reserved and never renamed; renaming a category to its own name
        // is a no-op.
        if (oldName == "All" || oldName == "Default" || oldName == newName) return
        viewModelScope.launch {
            // Uses a single snapshot of the list, so recordings added after this point keep the
            // old category.
            val recordings = repository.allRecordings.first()
            recordings.filter { it.category == oldName }.forEach {
                repository.updateRecording(it.copy(category = newName))
            }
        }
    }

    fun deleteCategory(category: String) {
        // "All" and "Default" cannot be deleted; recordings in a deleted category move to
        // "Default" rather than being removed.
        if (category == "All" || category == "Default") return
        viewModelScope.launch {
            val recordings = repository.allRecordings.first()
            recordings.filter { it.category == category }.forEach {
                repository.updateRecording(it.copy(category = "Default"))
            }
        }
    }

}
