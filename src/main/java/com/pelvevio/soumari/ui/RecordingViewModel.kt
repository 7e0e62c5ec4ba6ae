package com.pelvevio.soumari.ui

import android.app.Application
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.SoumariApplication
import com.pelvevio.soumari.ai.GemmaSummaryManager
import com.pelvevio.soumari.ai.SummaryEngine
import com.pelvevio.soumari.ai.SummaryState
import com.pelvevio.soumari.backup.BackupManager
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingMarker
import com.pelvevio.soumari.data.RecordingNote
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.SettingsDataSource
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.recorder.AudioPlayer
import com.pelvevio.soumari.recorder.AudioRecorder
import com.pelvevio.soumari.recorder.DiskSpaceProvider
import com.pelvevio.soumari.recorder.PlaybackCacheManager
import com.pelvevio.soumari.recorder.RecordingService
import com.pelvevio.soumari.recorder.RecordingSessionManager
import com.pelvevio.soumari.transcribe.ModelManager
import com.pelvevio.soumari.transcribe.ModelStatus
import com.pelvevio.soumari.transcribe.TranscriptionState
import com.pelvevio.soumari.transcribe.WhisperModel
import com.pelvevio.soumari.ui.bookmarks.Bookmark
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The defaults cast application to SoumariApplication, so any other Application throws
 * ClassCastException unless repository, settingsRepository and modelManager are passed in. Binding
 * the recording service on init is off by default for such an Application.
 */
class RecordingViewModel(
    private val application: Application,
    private val repository: RecordingRepository = (application as SoumariApplication).repository,
    private val settingsRepository: SettingsDataSource = (application as SoumariApplication).settingsRepository,
    private var recorder: AudioRecorder = AudioRecorder(application),
    private val player: AudioPlayer = AudioPlayer(application),
    private val playbackDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val recordingsDirectory: File = File(application.filesDir, "recordings").apply {
        /**
         * This runs only when the default directory is used, each time a view model is built. A
         * directory passed in is used as given, and the result of mkdirs is ignored.
         */
        if (!exists()) mkdirs()
    },
    private val modelManager: ModelManager = (application as SoumariApplication).modelManager,
    private val diskSpaceProvider: DiskSpaceProvider = DiskSpaceProvider(application),
    private val sessionManager: RecordingSessionManager = RecordingSessionManager(diskSpaceProvider),
    private val playbackCacheManager: PlaybackCacheManager = PlaybackCacheManager(application),
    private val bindRecordingServiceOnInit: Boolean = application is SoumariApplication,
) : ViewModel() {
    private var currentOutputFile: File? = null
    // Null whenever no summary engine is held.
    private var currentSummaryEngine: SummaryEngine? = null
    private var isServiceBound = false
    private var recordingService: RecordingService? = null
    private var recordingTimerJob: Job? = null
    // Holds 0 until a recording session sets it.
    private var startTime = 0L

    // Its work runs in viewModelScope, so it is cancelled when the view model is cleared.
    val playbackManager = PlaybackManager(
        context = application,
        repository = repository,
        scope = viewModelScope,
    )
    // Transcription work shares viewModelScope with playback and ends with this view model.
    private val transcriptionDelegate = TranscriptionDelegate(application, repository, modelManager, viewModelScope)
    private val exportManager = ExportManager(application, repository)

    // The declared type requires settingsFlow to already be a StateFlow, so it always holds a
    // current value.
    private val settingsUiState: StateFlow<SettingsUiState> = settingsRepository.settingsFlow

    // Tracks the binding to the foreground recording service
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type leaves recordingService null, while isServiceBound is
            // still set to true.
            recordingService = (service as? RecordingService.LocalBinder)?.getService()
            isServiceBound = true
        }

        // Android calls this only when the connection is lost, for example when the service
        // process dies. It is not called on unbindService, and the binding stays registered.
        override fun onServiceDisconnected(name: ComponentName?) {
            recordingService = null
            isServiceBound = false
        }
    }

    val recordingState: StateFlow<RecordingState> = sessionManager.recordingState
    // Properties initialize in declaration order, so playbackManager must stay above this line and
    // the other properties that read it. Moved below them, it would still be null when they read
    // it.
    val playbackState: StateFlow<PlaybackState> = playbackManager.playbackState

    private val _uiError = MutableStateFlow<String?>(null)

    val playbackError = playbackManager.playbackError
    val isPlaying = playbackManager.isPlaying
    val currentlyPlayingFilePath = playbackManager.currentlyPlayingFilePath
    val playbackProgress = playbackManager.playbackProgress
    val totalDuration = playbackManager.totalDuration
    val isPreparingPlayback = playbackManager.isPreparingPlayback
    val isRecording: StateFlow<Boolean> = sessionManager.isRecording
    val isPaused: StateFlow<Boolean> = sessionManager.isPaused
    val recordingDuration: StateFlow<Long> = sessionManager.recordingDuration
    val amplitude = sessionManager.amplitude
    val waveformSamples = sessionManager.waveformSamples
    val spectrogramFrames = sessionManager.spectrogramFrames
    val remainingTimeText: StateFlow<String> = sessionManager.remainingTimeText

    private val _savedRecordingInfo = MutableStateFlow<SavedRecordingInfo?>(null)
    val savedRecordingInfo: StateFlow<SavedRecordingInfo?> = _savedRecordingInfo
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    private val _selectedCategory = MutableStateFlow("")
    val selectedCategory: StateFlow<String> = _selectedCategory

    // Settings State
    private val _highPrecisionSeeking = MutableStateFlow(false)
    val highPrecisionSeeking: StateFlow<Boolean> = _highPrecisionSeeking
    private val _normalizePlayback = MutableStateFlow(false)
    val normalizePlayback: StateFlow<Boolean> = _normalizePlayback
    private val _extremeNormalizePlayback = MutableStateFlow(false)
    val extremeNormalizePlayback: StateFlow<Boolean> = _extremeNormalizePlayback
    private val _highDetailWaveform = MutableStateFlow(false)
    val highDetailWaveform: StateFlow<Boolean> = _highDetailWaveform
    private val _ultraHighDetailWaveform = MutableStateFlow(false)
    val ultraHighDetailWaveform: StateFlow<Boolean> = _ultraHighDetailWaveform
    private val _highDetailSpectrogram = MutableStateFlow(false)
    val highDetailSpectrogram: StateFlow<Boolean> = _highDetailSpectrogram
    private val _ultraHighDetailSpectrogram = MutableStateFlow(false)
    val ultraHighDetailSpectrogram: StateFlow<Boolean> = _ultraHighDetailSpectrogram
    private val _skipSilence = MutableStateFlow(false)
    val skipSilence: StateFlow<Boolean> = _skipSilence

    private val _gainDb = MutableStateFlow(0f)
    val gainDb: StateFlow<Float> = _gainDb
    private val _noiseReductionEnabled = MutableStateFlow(false)
    val noiseReductionEnabled: StateFlow<Boolean> = _noiseReductionEnabled
    private val _noiseReductionMode = MutableStateFlow("denoise")
    val noiseReductionMode: StateFlow<String> = _noiseReductionMode

    // Current recording markers (timestamps)
    private val _currentMarkers = MutableStateFlow<List<Long>>(emptyList())

    // Current recording typed markers
    private val _currentTypedMarkers = MutableStateFlow<List<RecordingMarker>>(emptyList())

    // Current recording notes
    private val _currentNotes = MutableStateFlow<List<RecordingNote>>(emptyList())

    private val _keepScreenAwake = MutableStateFlow(false)
    val keepScreenAwake: StateFlow<Boolean> = _keepScreenAwake

    private val _trimmingRecording = MutableStateFlow<Recording?>(null)
    val trimmingRecording: StateFlow<Recording?> = _trimmingRecording

    private val _trimProgress = MutableStateFlow(0f)
    val trimProgress: StateFlow<Float> = _trimProgress

    private val _isTrimmerPlaying = MutableStateFlow(false)
    val isTrimmerPlaying: StateFlow<Boolean> = _isTrimmerPlaying

    private val _trimmerPlaybackMs = MutableStateFlow(0L)
    val trimmerPlaybackMs: StateFlow<Long> = _trimmerPlaybackMs

    // The initial audio format is 16-bit, 48000 Hz, 2 channels. The limiter starts on and the
    // other filters start off.
    private val _bitDepth = MutableStateFlow(16)
    val bitDepth: StateFlow<Int> = _bitDepth
    private val _sampleRate = MutableStateFlow(48000)
    val sampleRate: StateFlow<Int> = _sampleRate
    private val _channels = MutableStateFlow(2)
    val channels: StateFlow<Int> = _channels
    private val _lowCutEnabled = MutableStateFlow(false)
    val lowCutEnabled: StateFlow<Boolean> = _lowCutEnabled
    private val _limiterEnabled = MutableStateFlow(true)
    val limiterEnabled: StateFlow<Boolean> = _limiterEnabled
    private val _autoGainEnabled = MutableStateFlow(false)
    val autoGainEnabled: StateFlow<Boolean> = _autoGainEnabled
    private val _audioSource = MutableStateFlow(0)
    val audioSource: StateFlow<Int> = _audioSource
    private val _windReductionEnabled = MutableStateFlow(false)
    val windReductionEnabled: StateFlow<Boolean> = _windReductionEnabled
    private val _humRemovalEnabled = MutableStateFlow(false)
    val humRemovalEnabled: StateFlow<Boolean> = _humRemovalEnabled
    private val _deClickEnabled = MutableStateFlow(false)
    val deClickEnabled: StateFlow<Boolean> = _deClickEnabled
    private val _networkAccessAllowed = MutableStateFlow(true)
    val networkAccessAllowed: StateFlow<Boolean> = _networkAccessAllowed
    private val _confirmStopRecording = MutableStateFlow(false)
    val confirmStopRecording: StateFlow<Boolean> = _confirmStopRecording

    private val _transcriptionMode = MutableStateFlow("local")
    val transcriptionMode: StateFlow<String> = _transcriptionMode

    // The manager is built on first access only, so summaries that are never used cost nothing.
    // Kotlin's default lazy mode makes that first build synchronized across threads.
    private val gemmaManager by lazy {
        GemmaSummaryManager(application, repository)
    }

    private val _batterySaverMode = MutableStateFlow(false)
    val batterySaverMode: StateFlow<Boolean> = _batterySaverMode

    // Waveform Settings
    private val _showWaveform = MutableStateFlow(true)
    val showWaveform: StateFlow<Boolean> = _showWaveform
    private val _showSpectrogram = MutableStateFlow(true)
    val showSpectrogram: StateFlow<Boolean> = _showSpectrogram

    // This value is a period between refreshes, not a frequency, so a larger value means slower
    // updates.
    private val _uiRefreshRate = MutableStateFlow(60) // Default to 60ms (approx 16.6fps)
    val uiRefreshRate: StateFlow<Int> = _uiRefreshRate
    private val _levelMeterHeight = MutableStateFlow(16) // Default to 16dp
    val levelMeterHeight: StateFlow<Int> = _levelMeterHeight
    private val _themeType = MutableStateFlow("dynamic")
    val themeType: StateFlow<String> = _themeType

    private val _isBiometricEnabled = MutableStateFlow(false)
    val isBiometricEnabled: StateFlow<Boolean> = _isBiometricEnabled
    private val _isAuthenticated = MutableStateFlow(true) // Default to true if not enabled
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated

    // These expose the model manager's own flows, so every view model built on the same manager
    // sees the same status.
    val tinyModelStatus: StateFlow<ModelStatus> = modelManager.status
    val baseModelStatus: StateFlow<ModelStatus> = modelManager.baseStatus
    val vocabFiStatus: StateFlow<ModelStatus> = modelManager.vocabFiStatus
    val gemmaStatus: StateFlow<ModelStatus> = modelManager.gemmaStatus
    // Built eagerly with the view model, unlike gemmaManager.
    private val backupManager = BackupManager(application)
    val transcriptionState: StateFlow<TranscriptionState> = modelManager.transcriptionState

    // Null means no Whisper model has been chosen yet.
    private val _selectedTranscriptionModel = MutableStateFlow<WhisperModel?>(null)
    val selectedTranscriptionModel: StateFlow<WhisperModel?> = _selectedTranscriptionModel

    // Summaries start in Idle, with no engine held in currentSummaryEngine.
    private val _summaryState = MutableStateFlow<SummaryState>(SummaryState.Idle)
    val summaryState: StateFlow<SummaryState> = _summaryState

    // These repository flows stay private. The public bookmarks flow below is exposed unchanged.
    private val recordings: Flow<List<Recording>> = repository.allRecordings
    private val categories: Flow<List<String>> = repository.allCategories
    private val allTranscriptions: Flow<List<Transcription>> = repository.allTranscriptions
    val bookmarks: Flow<List<Bookmark>> = repository.allBookmarks
}
