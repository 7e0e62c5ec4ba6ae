package com.pelvevio.soumari.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.transcribe.AudioTrimmer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordingViewModel(
    private val repository: RecordingRepository
) : ViewModel() {

    /**
     * -1 means no trim is running. Each trim sets 0 first and puts -1 back when it ends, whether
     * it succeeded or failed.
     */
    private val _trimProgress = MutableStateFlow(-1f)

    fun applyTrim(recording: Recording, startTimeMs: Long, endTimeMs: Long) {
        // Trimming and file access block, so they run on IO.
        viewModelScope.launch(Dispatchers.IO) {
            _trimProgress.value = 0f
            val sourceFile = File(recording.filePath)
            
            // Generate a unique name for the trimmed file
            val newFileName = "trimmed_${System.currentTimeMillis()}.flac"
            val destFile = File(sourceFile.parent, newFileName)
            
            val success = AudioTrimmer.trimFlac(sourceFile, destFile, startTimeMs, endTimeMs) { progress ->
                _trimProgress.value = progress
            }
            
            if (success) {
                // A trim from 5000 to 20000 gives 15000.
                val updatedDuration = endTimeMs - startTimeMs
                
                // Shift markers and notes that are within range
                val updatedTypedMarkers = recording.typedMarkers
                    .filter { it.timestampMs in startTimeMs..endTimeMs }
                    .map { it.copy(timestampMs = it.timestampMs - startTimeMs) }
                    
                // Markers and notes use an inclusive window and move by startTimeMs. For a trim
                // from 5000 to 20000, a note at 12000 moves to 7000, and one at 21000 is dropped.
                val updatedLegacyNotes = recording.notes
                    .filter { it.timestampMs in startTimeMs..endTimeMs }
                    .map { it.copy(timestampMs = it.timestampMs - startTimeMs) }
                
                // Create the new recording version instead of modifying in-place
                val trimmedRecording = recording.copy(
                    id = 0,
                    title = "${recording.title} (Trimmed)",
                    filePath = destFile.absolutePath,
                    durationMs = updatedDuration,
                    typedMarkers = updatedTypedMarkers,
                    notes = updatedLegacyNotes
                )
                
                // This adds a separate recording for the new file. The source recording and its
                // file are left untouched.
                repository.insertRecording(trimmedRecording)
                withContext(Dispatchers.Main) { _trimProgress.value = -1f }
            } else {
                withContext(Dispatchers.Main) { _trimProgress.value = -1f }
            }
        }
    }

    fun deleteTranscription(transcription: Transcription) {
        viewModelScope.launch {
            repository.deleteTranscription(transcription)
        }
    }

    fun deleteGemmaModel() {
        getGemmaManager().delete()
    }

    fun updateTranscriptionText(transcription: Transcription, text: String) {
        viewModelScope.launch {
            repository.insertTranscription(transcription.copy(text = text))
        }
    }
}
