package com.pelvevio.soumari.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingMarker
import com.pelvevio.soumari.data.RecordingNote
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.recorder.AudioRecorder
import com.pelvevio.soumari.recorder.DiskSpaceProvider
import com.pelvevio.soumari.recorder.RecordingService
import com.pelvevio.soumari.recorder.RecordingSessionManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RecordingViewModel : ViewModel() {

    internal lateinit var recorder: AudioRecorder
    internal lateinit var repository: RecordingRepository
    private lateinit var recordingState: StateFlow<RecordingState>
    internal lateinit var sessionManager: RecordingSessionManager
    private lateinit var recordingsDirectory: File
    private lateinit var diskSpaceProvider: DiskSpaceProvider
    private var currentOutputFile: File? = null
    private var startTime: Long = 0
    internal lateinit var _uiError: MutableStateFlow<String?>
    private lateinit var isRecording: StateFlow<Boolean>
    private lateinit var isPaused: StateFlow<Boolean>
    private lateinit var _currentMarkers: MutableStateFlow<List<Long>>
    private lateinit var _currentTypedMarkers: MutableStateFlow<List<RecordingMarker>>
    private lateinit var _currentNotes: MutableStateFlow<List<RecordingNote>>
    private lateinit var _keepScreenAwake: MutableStateFlow<Boolean>
    private var isServiceBound = false
    private var recordingService: RecordingService? = null
    private var recordingTimerJob: Job? = null
    internal lateinit var _sampleRate: MutableStateFlow<Int>
    internal lateinit var _bitDepth: MutableStateFlow<Int>
    internal lateinit var _channels: MutableStateFlow<Int>
    private lateinit var _savedRecordingInfo: MutableStateFlow<SavedRecordingInfo?>
    internal lateinit var _uiRefreshRate: MutableStateFlow<Int>

    fun addTypedMarker(type: String): Boolean {
        if (!recordingState.value.isRecording) return false
        // A blank type is stored as "Marker" rather than rejected.
        val trimmedType = type.trim().ifEmpty { "Marker" }
        val position = recordingState.value.durationMs
        // Every typed marker also adds its position to the plain list, so both lists keep one
        // entry per marker.
        _currentMarkers.value = _currentMarkers.value + position
        _currentTypedMarkers.value = _currentTypedMarkers.value + RecordingMarker(
            positionMs = position,
            type = trimmedType
        )
        return true
    }

    fun addNote(text: String): Boolean {
        if (!recordingState.value.isRecording) return false
        val trimmedText = text.trim()
        // Blank notes are rejected, unlike blank marker types.
        if (trimmedText.isEmpty()) return false
        _currentNotes.value = _currentNotes.value + RecordingNote(
            positionMs = recordingState.value.durationMs,
            text = trimmedText
        )
        return true
    }

    fun toggleKeepScreenAwake() {
        _keepScreenAwake.value = !_keepScreenAwake.value
    }

    fun checkpointRecording(): Boolean {
        if (!recordingState.value.isRecording) return false
        recorder.checkpoint()
        return true
    }

    internal fun updateRemainingTime() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val availableBytes = diskSpaceProvider.getAvailableBytes(recordingsDirectory.absolutePath)
                
                val currentSampleRate = _sampleRate.value
                val currentChannels = _channels.value
                val currentBitDepth = _bitDepth.value
                
                // At 48000 Hz, 2 channels and 16 bits this is 48000*2*16/8 = 192000 bytes per
                // second before compression.
                val bytesPerSecondAc = (currentSampleRate * currentChannels * currentBitDepth) / 8
                val estimatedCompressionRatio = 2
                
                // With the assumed 2:1 ratio that becomes 96000 B/s, so 10 GB free gives 104166 s,
                // shown as 28 h 56 min.
                val bytesPerSecond = bytesPerSecondAc / estimatedCompressionRatio
                // A zero sample rate, channel count or bit depth gives 0 remaining instead of
                // dividing by zero.
                val remainingSeconds = if (bytesPerSecond > 0) availableBytes / bytesPerSecond else 0L
                val hours = remainingSeconds / 3600
                val minutes = (remainingSeconds % 3600) / 60
                withContext(Dispatchers.Main) {
                    updateRemainingTimeDisplay(hours, minutes)
                }
            } catch (e: Exception) {
                // Any failure while querying free space or computing the estimate shows "Unknown"
                // rather than a stale figure.
                sessionManager.updateRemainingTimeText("Unknown")
            }
        }
    }

    fun startRecording() {
        viewModelScope.launch {
            if (recordingState.value.isRecording) return@launch
            val timestamp = System.currentTimeMillis()
            
            if (!recordingsDirectory.exists()) {
                recordingsDirectory.mkdirs()
            }
            
            val file = File(recordingsDirectory, "recording_$timestamp.flac")
            currentOutputFile = file
            startTime = timestamp
            
            // When bound, the service owns the recorder, so the local reference is replaced and
            // later isRecording/isPaused reads query that same instance.
            if (isServiceBound) {
                recordingService?.startRecording(file)
                // If the service returns no recorder, the previous recorder stays in use.
                recordingService?.getRecorder()?.let { boundRecorder ->
                    recorder = boundRecorder
                    sessionManager.useRecorder(boundRecorder)
                }
                sessionManager.syncState(
                    durationMs = 0L,
                    isRecording = recorder.isRecording(),
                    isPaused = recorder.isPaused()
                )
            } else {
                // The unbound path gets the refresh rate here; only the bound path starts the view
                // model's own timer below.
                sessionManager.startSession(file, _uiRefreshRate.value)
            }
            
            // Marker and note lists from an earlier session are dropped once the new session has
            // started.
            _currentMarkers.value = emptyList()
            _currentTypedMarkers.value = emptyList()
            _currentNotes.value = emptyList()
            
            if (isServiceBound) {
                startRecordingTimer()
            }
        }
    }

    fun pauseRecording() {
        if (!recordingState.value.isRecording || recordingState.value.isPaused) return
        
        if (isServiceBound) {
            recordingService?.pauseRecording()
            sessionManager.syncState(
                durationMs = recordingService?.getDuration() ?: recordingState.value.durationMs,
                isRecording = recorder.isRecording(),
                isPaused = recorder.isPaused()
            )
            return
        }
        sessionManager.pauseSession()
    }

    fun resumeRecording() {
        if (!recordingState.value.isRecording || !recordingState.value.isPaused) return
        
        if (isServiceBound) {
            recordingService?.resumeRecording()
            sessionManager.syncState(
                durationMs = recordingService?.getDuration() ?: recordingState.value.durationMs,
                isRecording = recorder.isRecording(),
                isPaused = recorder.isPaused()
            )
            return
        }
        sessionManager.resumeSession(_uiRefreshRate.value)
    }

    fun stopRecording(title: String = "New Recording", category: String = "Default") {
        viewModelScope.launch {
            if (!recordingState.value.isRecording) return@launch
            try {
                if (isServiceBound) {
                    recordingService?.stopRecording()
                    // The timer is cancelled after the service stops, so it cannot push a duration
                    // past the stop.
                    recordingTimerJob?.cancel()
                    sessionManager.stopSession()
                } else {
                    sessionManager.stopSession()
                }
                // Read after stopping so it holds the final duration.
                val finalDuration = recordingState.value.durationMs
                
                // With no output file nothing is saved, but the finally block still clears the
                // session.
                currentOutputFile?.let { file ->
                    val normalizedTitle = title.trim().ifEmpty { "New Recording" }
                    val normalizedCategory = category.trim().ifEmpty { "Default" }
                    // A zero duration falls back to wall-clock time since start, which includes
                    // any paused time.
                    val calculatedDuration = finalDuration.takeIf { it > 0L }
                        ?: (System.currentTimeMillis() - startTime)
                     
                    val recording = Recording(
                        title = normalizedTitle,
                        filePath = file.absolutePath,
                        timestamp = startTime,
                        durationMs = calculatedDuration,
                        category = normalizedCategory,
                        sampleRate = _sampleRate.value,
                        bitDepth = _bitDepth.value,
                        channels = _channels.value,
                        timeMarkers = _currentMarkers.value,
                        typedMarkers = _currentTypedMarkers.value,
                        notes = _currentNotes.value
                    )
                    repository.insertRecording(recording)
                    _savedRecordingInfo.value = SavedRecordingInfo(
                        title = normalizedTitle,
                        durationMs = calculatedDuration,
                        category = normalizedCategory,
                        filePath = file.absolutePath
                    )
                }
            } catch (e: Exception) {
                // On failure the markers and notes are still cleared by the finally block and are
                // not kept.
                _uiError.value = "Failed to save recording: ${e.message}"
            } finally {
                currentOutputFile = null
                _currentMarkers.value = emptyList()
                _currentTypedMarkers.value = emptyList()
                _currentNotes.value = emptyList()
                // Refreshed after every stop because the finished file has used disk space.
                updateRemainingTime()
            }
        }
    }

}
