package com.pelvevio.soumari.ui

import android.app.Application
import android.media.MediaRecorder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.ai.GemmaModelManager
import com.pelvevio.soumari.ai.SummaryState
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.SettingsDataSource
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.transcribe.ModelStatus
import com.pelvevio.soumari.transcribe.TranscriptionState
import com.pelvevio.soumari.transcribe.WhisperModel
import com.pelvevio.soumari.ui.bookmarks.Bookmark
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes recorder, player, settings, transcription and summary state to the UI. Recorder and
 * player flows are handed through as the same objects, so those components, not this class, own
 * and update that state.
 */
class RecordingViewModel(
    private val application: Application,
    private val transmissionUtils: TransmissionUtils,
    private val securityRepository: SecurityRepository,
    private val settingsRepository: SettingsDataSource,
    val audioImporter: AudioImporter,
    private val transcriptionRepository: TranscriptionRepository,
    private val backupManager: BackupManager,
    private val notificationManager: AppNotificationManager,
    private val recordingRepository: RecordingRepository,
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves, so a
     * screen rotation does not restart settings collection. SettingsUiState() is the value seen
     * before the first emission.
     */
    val settingsUiState: StateFlow<SettingsUiState> =
        settingsRepository.settingsUiState
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsUiState())

    val recordingState: StateFlow<RecordingState> = transmissionUtils.recorder.recordingState
    val playbackState: StateFlow<PlaybackState> = transmissionUtils.player.playbackState
    private val _uiError = MutableStateFlow<String?>(null)
    val playbackError: StateFlow<String?> = transmissionUtils.player.playbackError
    val isPlaying: StateFlow<Boolean> = transmissionUtils.player.isPlaying
    val currentlyPlayingFilePath: StateFlow<String?> =
        transmissionUtils.player.currentlyPlayingFilePath
    val playbackProgress: StateFlow<Long> = transmissionUtils.player.playbackProgress
    val totalDuration: StateFlow<Long> = transmissionUtils.player.totalDuration

    fun clearPlaybackError() {
        _uiError.value = null
    }
    val isPreparingPlayback: StateFlow<Boolean> = transmissionUtils.player.isPreparingPlayback
    val isRecording: StateFlow<Boolean> = transmissionUtils.recorder.isRecording
    val isPaused: StateFlow<Boolean> = transmissionUtils.recorder.isPaused
    val recordingDuration: StateFlow<Long> = transmissionUtils.recorder.recordingDuration
    val amplitude: StateFlow<Float> = transmissionUtils.recorder.amplitude
    val waveformSamples: StateFlow<FloatArray> = transmissionUtils.recorder.waveformSamples
    val spectrogramFrames: StateFlow<List<FloatArray>> = transmissionUtils.recorder.spectrogramFrames
    val remainingTimeText: StateFlow<String> = transmissionUtils.recorder.remainingTimeText

    private val _savedRecordingInfo = MutableStateFlow<SavedRecordingInfo?>(null)
    val savedRecordingInfo: StateFlow<SavedRecordingInfo?> = _savedRecordingInfo

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    /**
     * Null means no category has been chosen. updateSelectedCategory only accepts non-null values.
     */
    private val _selectedCategory = MutableStateFlow<String?>(null)
    val selectedCategory: StateFlow<String?> = _selectedCategory

    fun updateSearchQuery(query: String) { _searchQuery.value = query }
    fun updateSelectedCategory(category: String) { _selectedCategory.value = category }

    /**
     * Returns to null, the same value the flow starts with.
     */
    fun clearSavedRecordingInfo() { _savedRecordingInfo.value = null }

    /**
     * Each derived setting below shows its literal default only until collection starts. After
     * that it follows settingsUiState, which always holds a current value. The 5 s timeout has the
     * same purpose as above.
     */
    val highPrecisionSeeking: StateFlow<Boolean> =
        settingsUiState.map { it.highPrecisionSeeking }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val normalizePlayback: StateFlow<Boolean> =
        settingsUiState.map { it.normalizePlayback }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val extremeNormalizePlayback: StateFlow<Boolean> =
        settingsUiState.map { it.extremeNormalizePlayback }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val highDetailWaveform: StateFlow<Boolean> =
        settingsUiState.map { it.highDetailWaveform }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val _ultraHighDetailWaveform = MutableStateFlow(false)
    val ultraHighDetailWaveform: StateFlow<Boolean> =
        settingsUiState.map { it.ultraHighDetailWaveform }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val highDetailSpectrogram: StateFlow<Boolean> =
        settingsUiState.map { it.highDetailSpectrogram }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val ultraHighDetailSpectrogram: StateFlow<Boolean> =
        settingsUiState.map { it.ultraHighDetailSpectrogram }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val skipSilence: StateFlow<Boolean> =
        settingsUiState.map { it.skipSilence }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val gainDb: StateFlow<Float> =
        settingsUiState.map { it.gainDb }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)

    val noiseReductionEnabled: StateFlow<Boolean> =
        settingsUiState.map { it.noiseReductionEnabled }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * "medium" is the mode reported before settings arrive. Other values come from settings
     * unchanged.
     */
    val noiseReductionMode: StateFlow<String> =
        settingsUiState.map { it.noiseReductionMode }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "medium")

    val keepScreenAwake: StateFlow<Boolean> = settingsUiState.map { it.keepScreenAwake }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val trimmingRecording: StateFlow<Recording?> = transmissionUtils.player.trimmingRecording
    val trimProgress: StateFlow<Float> = transmissionUtils.player.trimProgress
    val isTrimmerPlaying: StateFlow<Boolean> = transmissionUtils.player.isTrimmerPlaying
    val trimmerPlaybackMs: StateFlow<Long> = transmissionUtils.player.trimmerPlaybackMs

    val bitDepth: StateFlow<Int> = settingsUiState.map { it.bitDepth }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 16)
    val sampleRate: StateFlow<Int> = settingsUiState.map { it.sampleRate }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 44100)
    val channels: StateFlow<Int> = settingsUiState.map { it.channels }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 1)

    val lowCutEnabled: StateFlow<Boolean> = settingsUiState.map { it.lowCutEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val limiterEnabled: StateFlow<Boolean> = settingsUiState.map { it.limiterEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val autoGainEnabled: StateFlow<Boolean> = settingsUiState.map { it.autoGainEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * The microphone source is reported until stored settings arrive.
     */
    val audioSource: StateFlow<Int> = settingsUiState.map { it.audioSource }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MediaRecorder.AudioSource.MIC)
    val windReductionEnabled: StateFlow<Boolean> = settingsUiState.map { it.windReductionEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val humRemovalEnabled: StateFlow<Boolean> = settingsUiState.map { it.humRemovalEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val deClickEnabled: StateFlow<Boolean> = settingsUiState.map { it.deClickEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * This starts true, so network access reads as allowed until the stored value is emitted.
     */
    val networkAccessAllowed: StateFlow<Boolean> =
        settingsUiState.map { it.networkAccessAllowed }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val confirmStopRecording: StateFlow<Boolean> =
        settingsUiState.map { it.confirmStopRecording }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val transcriptionMode: StateFlow<String> =
        settingsUiState.map { it.transcriptionMode }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "local")

    /**
     * Reading gemmaManager during construction (gemmaStatus, summaryState) builds the manager when
     * this ViewModel is created. This declaration must stay above those properties. Otherwise the
     * lazy delegate is still uninitialized when they read it, and construction fails.
     */
    private val gemmaManager by lazy {
        GemmaModelManager(application)
    }

    val batterySaverMode: StateFlow<Boolean> =
        settingsUiState.map { it.batterySaverMode }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val showWaveform: StateFlow<Boolean> =
        settingsUiState.map { it.showWaveform }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val showSpectrogram: StateFlow<Boolean> =
        settingsUiState.map { it.showSpectrogram }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val uiRefreshRate: StateFlow<Int> =
        settingsUiState.map { it.uiRefreshRate }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 60)
    val levelMeterHeight: StateFlow<Int> =
        settingsUiState.map { it.levelMeterHeight }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 32)
    val themeType: StateFlow<String> =
        settingsUiState.map { it.themeType }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "system-light")
    val isBiometricEnabled: StateFlow<Boolean> = settingsUiState.map { it.biometricEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * Authentication state comes from securityRepository, not from settings. isBiometricEnabled
     * only reflects whether the option is switched on.
     */
    val isAuthenticated: StateFlow<Boolean> = securityRepository.isAuthenticated

    /**
     * Setters write through the repository in viewModelScope, and the write is cancelled if the
     * ViewModel is cleared first. The UI sees the new value only when settingsUiState emits it,
     * not when this returns.
     */
    fun updateHighPrecisionSeeking(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setHighPrecisionSeeking(enabled)
        }
    }

    fun updateNormalizePlayback(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setNormalizePlayback(enabled)
        }
    }

    fun updateExtremeNormalizePlayback(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setExtremeNormalizePlayback(enabled)
        }
    }

    // Turning high detail off also turns ultra high detail off.
    fun updateHighDetailWaveform(enabled: Boolean) {
        // Both writes run in order in one coroutine, so high detail is stored before ultra high
        // detail is changed.
        viewModelScope.launch {
            settingsRepository.setHighDetailWaveform(enabled)
            if (!enabled && _ultraHighDetailWaveform.value) {
                settingsRepository.setUltraHighDetailWaveform(false)
            }
        }
    }

    val tinyModelStatus: StateFlow<ModelStatus> = transcriptionRepository.tinyModelStatus
    val baseModelStatus: StateFlow<ModelStatus> = transcriptionRepository.baseModelStatus
    val vocabFiStatus: StateFlow<ModelStatus> = transcriptionRepository.vocabFiStatus
    val gemmaStatus: StateFlow<ModelStatus> = gemmaManager.status

    /**
     * Transcription state and the selected model are owned by transcriptionRepository. This class
     * only re-exposes them.
     */
    val transcriptionState: StateFlow<TranscriptionState> =
        transcriptionRepository.transcriptionState
    val selectedTranscriptionModel: StateFlow<WhisperModel> =
        transcriptionRepository.selectedTranscriptionModel
    val summaryState: StateFlow<SummaryState> = gemmaManager.summaryState

    /**
     * These are plain Flows with no stateIn, so they carry no current value here. Each collector
     * must supply its own initial list.
     */
    val allTranscriptions: Flow<List<Transcription>> = transcriptionRepository.allTranscriptions
    val bookmarks: Flow<List<Bookmark>> = recordingRepository.getBookmarks()

    val recordings: Flow<List<Recording>> = recordingRepository.getAllRecordings()

    val categories: Flow<List<String>> = recordingRepository.getAllCategories()
}
