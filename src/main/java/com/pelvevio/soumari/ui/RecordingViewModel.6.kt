package com.pelvevio.soumari.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.SettingsDataSource
import com.pelvevio.soumari.recorder.AudioPlayer
import com.pelvevio.soumari.transcribe.ModelManager
import com.pelvevio.soumari.transcribe.WhisperModel
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RecordingViewModel(
    private val settingsRepository: SettingsDataSource,
    private val player: AudioPlayer,
    private val modelManager: ModelManager,
    private val transcriptionDelegate: TranscriptionDelegate
) : ViewModel() {

    private val _uiError = MutableStateFlow<String?>(null)
    private val _trimmingRecording = MutableStateFlow<Recording?>(null)
    private val _isTrimmerPlaying = MutableStateFlow(false)
    private val _trimmerPlaybackMs = MutableStateFlow(0L)
    private val _networkAccessAllowed = MutableStateFlow(false)
    private val _isAuthenticated = MutableStateFlow(false)

    // Settings
    fun updateBatterySaverMode(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setBatterySaverMode(enabled) }
    }

    fun updateShowWaveform(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setShowWaveform(enabled) }
    }

    fun updateShowSpectrogram(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setShowSpectrogram(enabled) }
    }

    fun updateUiRefreshRate(fps: Int) {
        viewModelScope.launch { settingsRepository.setUiRefreshRate(fps) }
    }

    fun updateLevelMeterHeight(height: Int) {
        viewModelScope.launch { settingsRepository.setLevelMeterHeight(height) }
    }

    fun updateThemeType(theme: String) {
        viewModelScope.launch { settingsRepository.setThemeType(theme) }
    }

    fun updateBiometricEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setBiometricEnabled(enabled) }
    }

    fun setAuthenticated(authenticated: Boolean) {
        _isAuthenticated.value = authenticated
    }

    // ── Models ────────────────────────────────────────────────────────────────

    fun downloadTranscriptionModel(model: WhisperModel) {
        // Without network permission no download starts; the refusal shows up only through
        // _uiError.
        if (!_networkAccessAllowed.value) {
            _uiError.value = "Network access is disabled in Settings."
            return
        }
        modelManager.downloadModel(model)
    }

    fun cancelTranscriptionModelDownload(model: WhisperModel) {
        modelManager.cancelDownload(model)
    }

    fun downloadGemmaModel() {
        if (!_networkAccessAllowed.value) {
            _uiError.value = "Network access is disabled in Settings."
            return
        }
        getGemmaManager().download()
    }

    fun cancelGemmaModelDownload() {
        getGemmaManager().cancelDownload()
    }

    fun retryTranscription() {
        // Failures from the retry appear through _uiError, the same channel as the download
        // refusals.
        transcriptionDelegate.retryLastTranscription { msg -> _uiError.value = msg }
    }

    fun deleteTranscriptionModel(model: WhisperModel) {
        modelManager.deleteModel(model)
    }

    // ── Trimmer ───────────────────────────────────────────────────────────────

    /** Opens the trimmer for the given recording. */
    fun openTrimmer(recording: Recording) {
        _trimmingRecording.value = recording
    }

    fun closeTrimmer() {
        // Stop playback and clear the flag before dropping the recording so the preview loop exits
        // instead of polling a closed trimmer.
        if (_isTrimmerPlaying.value) {
            player.stop()
            _isTrimmerPlaying.value = false
        }
        _trimmingRecording.value = null
    }

    /** Stops a running preview, or plays the range and stops once it reaches endTimeMs. */
    fun toggleTrimmerPreview(recording: Recording, startTimeMs: Long, endTimeMs: Long) {
        if (_isTrimmerPlaying.value) {
            player.stop()
            _isTrimmerPlaying.value = false
        } else {
            viewModelScope.launch {
                // The flag turns true only once this coroutine runs, so a second toggle right
                // after the first may start another preview.
                _isTrimmerPlaying.value = true
                player.playFile(File(recording.filePath), startTimeMs)
                // The loop also ends when the stop branch or closeTrimmer clears the playing flag,
                // so only one loop keeps polling.
                while (_isTrimmerPlaying.value) {
                    val pos = player.getCurrentPosition()
                    _trimmerPlaybackMs.value = pos
                    // With a 50 ms poll, playback can run up to about 50 ms past endTimeMs before
                    // it stops (e.g. end 4000 ms, stop seen at 4000–4049 ms).
                    if (pos >= endTimeMs) {
                        player.stop()
                        _isTrimmerPlaying.value = false
                        break
                    }
                    delay(50.milliseconds)
                }
            }
        }
    }

    fun autoTrim(recording: Recording, onDetected: (startMs: Long, endMs: Long) -> Unit) {
        // onDetected runs on an IO thread, not the main thread, and is never called when
        // autoTrimRecording returns null.
        viewModelScope.launch(Dispatchers.IO) {
            trimmer.autoTrimRecording(recording)?.let { onDetected(it.first, it.second) }
        }
    }
}
