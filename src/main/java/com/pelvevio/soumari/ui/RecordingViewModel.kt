/*
 * Backs the recording, library, playback, trimmer, transcription, AI summary, settings and backup
 * screens from one view model, turning user actions into calls on the recorder, the repositories
 * and the helper managers and exposing the results as StateFlows. Stored settings arrive through
 * settingsUiState, which init collects for the view model's whole life; most update and toggle
 * methods write the store, and some also change a local mirror flow and the recorder at once.
 * Recording takes one of two paths chosen by isServiceBound: with the RecordingService connection
 * up, the service records and a one-second timer copies its duration into sessionManager;
 * otherwise sessionManager runs the session itself. The recorder field is shared by both paths and
 * is swapped for the service's recorder once the binding connects, so serviceConnection must be
 * initialised before init binds. Markers and notes collect in memory during a take and are saved
 * with the Recording that stopRecording inserts.
 */
package com.pelvevio.soumari.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaRecorder
import android.os.IBinder
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.pelvevio.soumari.ai.GeminiNanoSummaryEngine
import com.pelvevio.soumari.ai.GemmaModelManager
import com.pelvevio.soumari.ai.LiteRTLMSummaryEngine
import com.pelvevio.soumari.ai.SummaryEngine
import com.pelvevio.soumari.ai.SummaryState
import com.pelvevio.soumari.backup.BackupManager
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingMarker
import com.pelvevio.soumari.data.RecordingNote
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.SettingsDataSource
import com.pelvevio.soumari.data.SettingsRepository
import com.pelvevio.soumari.data.SoumariDatabase
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.recorder.AudioPlayer
import com.pelvevio.soumari.recorder.AudioRecorder
import com.pelvevio.soumari.recorder.DiskSpaceProvider
import com.pelvevio.soumari.recorder.PlaybackCacheManager
import com.pelvevio.soumari.recorder.RecordingService
import com.pelvevio.soumari.recorder.RecordingSessionManager
import com.pelvevio.soumari.transcribe.AudioTrimmer
import com.pelvevio.soumari.transcribe.ExportUtility
import com.pelvevio.soumari.transcribe.ModelManager
import com.pelvevio.soumari.transcribe.ModelStatus
import com.pelvevio.soumari.transcribe.WhisperModel
import com.pelvevio.soumari.ui.bookmarks.Bookmark
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlin.math.pow
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn

/**
 * recorder is a var because onServiceConnected and startRecording replace the injected recorder
 * with the one owned by RecordingService. From then on every setter call here, and sessionManager
 * through useRecorder, works on the service's recorder.
 */
@HiltViewModel
class RecordingViewModel @Inject constructor(
    private val application: Application,
    internal val repository: RecordingRepository,
    private val settingsRepository: SettingsDataSource,
    internal var recorder: AudioRecorder,
    private val player: AudioPlayer,
    private val playbackDispatcher: CoroutineDispatcher,
    private val recordingsDirectory: File,
    private val modelManager: ModelManager,
    private val diskSpaceProvider: DiskSpaceProvider,
    internal val sessionManager: RecordingSessionManager,
    private val playbackCacheManager: PlaybackCacheManager
) : ViewModel() {

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected. Every call on it uses ?., so
     * while it is null those calls do nothing and the duration lookups fall back.
     */
    private var recordingService: RecordingService? = null
    /**
     * Chooses between the service path and the sessionManager path in startRecording,
     * pauseRecording, resumeRecording and stopRecording. It also gates the one-second timer sync
     * and decides whether onCleared unbinds or stops the recorder. It becomes true only in the
     * connection callback, not when bindService is called.
     */
    private var isServiceBound = false
    /**
     * init binds only when this is true; as a fixed val it always is, so every instance binds at
     * construction.
     */
    private val bindRecordingServiceOnInit = true

    /**
     * Set by startRecording and read by stopRecording, which saves a Recording only when it is
     * non-null and always resets it to null in its finally block.
     */
    private var currentOutputFile: File? = null
    private var currentSummaryEngine: SummaryEngine? = null
    /**
     * At most one polling loop runs, because startRecordingTimer cancels the previous job before
     * it launches a new one.
     */
    private var recordingTimerJob: Job? = null
    /**
     * Wall-clock milliseconds at the start of the take. It becomes the Recording timestamp and the
     * base of the fallback duration in stopRecording.
     */
    private var startTime = 0L

    /**
     * All three helpers run in viewModelScope, so their coroutines end when the view model is
     * cleared. Playback work also gets the injected playbackDispatcher.
     */
    private val playbackManager = PlaybackManager(player, playbackDispatcher, viewModelScope, playbackCacheManager)
    /**
     * Its state feeds transcriptionState and one of the three sources of playbackError.
     */
    private val transcriptionDelegate = TranscriptionDelegate(application, modelManager, viewModelScope)
    /**
     * Runs the WAV, Markdown, text and PDF exports and the backup restore for this view model.
     */
    private val exportManager = ExportManager(application, repository, viewModelScope)

    /**
     * The 31 flows go through the array form of combine, so values[i] depends only on argument
     * order. Inserting or reordering a setting without shifting every index makes a cast throw
     * ClassCastException or assign a value to the wrong field. Until every source has emitted,
     * readers see the SettingsUiState() defaults.
     *
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves, so a
     * screen rotation does not restart settings collection. SettingsUiState() is the value seen
     * before the first emission.
     */
    val settingsUiState: StateFlow<SettingsUiState> =
        combine<Any, SettingsUiState>(
        settingsRepository.highPrecisionSeeking,
        settingsRepository.normalizePlayback,
        settingsRepository.extremeNormalizePlayback,
        settingsRepository.highDetailWaveform,
        settingsRepository.ultraHighDetailWaveform,
        settingsRepository.highDetailSpectrogram,
        settingsRepository.ultraHighDetailSpectrogram,
        settingsRepository.recordingSampleRate,
        settingsRepository.recordingBitDepth,
        settingsRepository.recordingChannels,
        settingsRepository.lowCutFilter,
        settingsRepository.softwareLimiter,
        settingsRepository.autoGainControl,
        settingsRepository.audioSource,
        settingsRepository.noiseReductionMode,
        settingsRepository.noiseReductionEnabled,
        settingsRepository.gainDb,
        settingsRepository.transcriptionMode,
        settingsRepository.networkAccessAllowed,
        settingsRepository.confirmStopRecording,
        settingsRepository.batterySaverMode,
        settingsRepository.showWaveform,
        settingsRepository.showSpectrogram,
        settingsRepository.uiRefreshRate,
        settingsRepository.levelMeterHeight,
        settingsRepository.windReduction,
        settingsRepository.humRemoval,
        settingsRepository.deClick,
        settingsRepository.skipSilence,
        settingsRepository.themeType,
        settingsRepository.biometricEnabled
    ) { values ->
        SettingsUiState(
            highPrecisionSeeking = values[0] as Boolean,
            normalizePlayback = values[1] as Boolean,
            extremeNormalizePlayback = values[2] as Boolean,
            highDetailWaveform = values[3] as Boolean,
            ultraHighDetailWaveform = values[4] as Boolean,
            highDetailSpectrogram = values[5] as Boolean,
            ultraHighDetailSpectrogram = values[6] as Boolean,
            recordingSampleRate = values[7] as Int,
            recordingBitDepth = values[8] as Int,
            recordingChannels = values[9] as Int,
            lowCutFilter = values[10] as Boolean,
            softwareLimiter = values[11] as Boolean,
            autoGainControl = values[12] as Boolean,
            audioSource = values[13] as Int,
            noiseReductionMode = values[14] as String,
            noiseReductionEnabled = values[15] as Boolean,
            gainDb = values[16] as Float,
            transcriptionMode = values[17] as String,
            networkAccessAllowed = values[18] as Boolean,
            confirmStopRecording = values[19] as Boolean,
            batterySaverMode = values[20] as Boolean,
            showWaveform = values[21] as Boolean,
            showSpectrogram = values[22] as Boolean,
            uiRefreshRate = values[23] as Int,
            levelMeterHeight = values[24] as Int,
            windReduction = values[25] as Boolean,
            humRemoval = values[26] as Boolean,
            deClick = values[27] as Boolean,
            skipSilence = values[28] as Boolean,
            themeType = values[29] as String,
            biometricEnabled = values[30] as Boolean
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsUiState())

    /**
     * serviceConnection must stay declared above init. Property initializers and init blocks run
     * in textual order, so bindRecordingService() in init would otherwise see it uninitialised.
     */
    // Tracks the binding to the foreground recording service
    private val serviceConnection = object : ServiceConnection {
        // The callback arrives after bindService has returned, so at least init's own reads of the
        // recorder fields run against the injected recorder.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type returns here with isServiceBound still false, so the
            // sessionManager path stays in use.
            val binder = service as? RecordingService.RecordingBinder ?: return
            recordingService = binder.getService()
            // The flag is set before the recorder swap, so the start, pause, resume and stop calls
            // take the service path from here on.
            isServiceBound = true
            // Use the service's recorder so a recording running in the service stays in sync
            this@RecordingViewModel.recorder = recordingService?.getRecorder() ?: recorder
            // Points sessionManager at the same recorder object, so levels and flags it reads come
            // from the recording the service runs.
            sessionManager.useRecorder(this@RecordingViewModel.recorder)
            recordingService?.let { boundService ->
                val duration = boundService.getDuration()
                // A positive duration is taken as a take already under way in the service, for
                // example when a new view model binds mid-recording. Its state is copied into
                // sessionManager and the one-second timer keeps it current; with 0 the UI state is
                // left as it is.
                if (duration > 0L) {
                    sessionManager.syncState(
                        durationMs = duration,
                        isRecording = this@RecordingViewModel.recorder.isRecording,
                        isPaused = this@RecordingViewModel.recorder.isPaused
                    )
                    startRecordingTimer()
                }
            }
            // Pushes the stored settings into the service's recorder. If settingsUiState has not
            // emitted yet, these are the SettingsUiState() defaults.
            applyCurrentSettingsToRecorder()
        }

        // Android calls this only when the connection is lost, for example when the service
        // process dies. It is not called on unbindService, and the binding stays registered.
        // The recorder taken from the service is kept after disconnect; only the service reference
        // and the bound flag are cleared.
        override fun onServiceDisconnected(name: ComponentName?) {
            recordingService = null
            isServiceBound = false
        }
    }

    /**
     * All recording flows below are mapped from this single state owned by sessionManager.
     */
    val recordingState: StateFlow<RecordingState> = sessionManager.recordingState
    val playbackState: StateFlow<PlaybackState> = playbackManager.state
    /**
     * Written by many methods here and read through playbackError; clearPlaybackError resets it to
     * null.
     */
    internal val _uiError = MutableStateFlow<String?>(null)

    /**
     * merge forwards each source's emissions as they come, so the value is whichever source
     * emitted last. Setting _uiError to null can therefore hide an error an earlier source
     * reported.
     */
    val playbackError = merge(
        ErrorMappedFlow(playbackManager.state),
        ErrorMessageFlow(transcriptionDelegate.state),
        _uiError
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Each playback flow is a view of playbackState kept alive for 5 s after its last collector
     * leaves. Until it emits, readers see the initial value passed to stateIn: false, null or 0.
     */
    val isPlaying = IsPlayingFlow(playbackState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val currentlyPlayingFilePath: StateFlow<String?> =
        CurrentFilePathFlow(playbackState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val playbackProgress = ProgressMsFlow(playbackState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    val totalDuration = TotalDurationMsFlow(playbackState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    val isPreparingPlayback = IsPreparingFlow(playbackState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * The same pattern over recordingState; an empty FloatArray and an empty list stand for no
     * waveform or spectrogram data yet.
     */
    val isRecording = RecordingIsRecordingFlow(recordingState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val isPaused = RecordingIsPausedFlow(recordingState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val recordingDuration = DurationMappedFlow(recordingState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    val amplitude = AmplitudeMappedFlow(recordingState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)
    val waveformSamples = WaveformMappedFlow(recordingState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FloatArray(0))
    val spectrogramFrames = SpectrogramMappedFlow(recordingState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Shows "--:--" until recordingState carries a text. If the disk query in updateRemainingTime
     * throws, sessionManager is given "Unknown".
     */
    val remainingTimeText = RemainingTimeFlow(recordingState).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "--:--")

    /**
     * Filled by stopRecording after the insert succeeds and reset by clearSavedRecordingInfo.
     */
    private val _savedRecordingInfo = MutableStateFlow<SavedRecordingInfo?>(null)
    val savedRecordingInfo = _savedRecordingInfo.asStateFlow()

    /**
     * Input to recordingsFlow; updateSearchQuery replaces it whole on each call.
     */
    internal val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * "All" is the starting value, and renameCategory and deleteCategory refuse to touch the names
     * "All" and "Default".
     */
    internal val _selectedCategory = MutableStateFlow("All")
    val selectedCategory = _selectedCategory.asStateFlow()

    // Settings State
    internal val _highPrecisionSeeking = MutableStateFlow(true)
    /**
     * These mirrors start at the defaults written here. Several update methods,
     * updateHighPrecisionSeeking among them, write only the stored setting and never assign the
     * mirror themselves; the toggle methods and the gain, noise and format methods do assign
     * theirs directly.
     */
    val highPrecisionSeeking = _highPrecisionSeeking.asStateFlow()

    internal val _normalizePlayback = MutableStateFlow(false)
    val normalizePlayback = _normalizePlayback.asStateFlow()

    internal val _extremeNormalizePlayback = MutableStateFlow(false)
    val extremeNormalizePlayback = _extremeNormalizePlayback.asStateFlow()

    internal val _highDetailWaveform = MutableStateFlow(false)
    val highDetailWaveform = _highDetailWaveform.asStateFlow()

    internal val _ultraHighDetailWaveform = MutableStateFlow(false)
    val ultraHighDetailWaveform = _ultraHighDetailWaveform.asStateFlow()

    internal val _highDetailSpectrogram = MutableStateFlow(false)
    val highDetailSpectrogram = _highDetailSpectrogram.asStateFlow()

    internal val _ultraHighDetailSpectrogram = MutableStateFlow(false)
    val ultraHighDetailSpectrogram = _ultraHighDetailSpectrogram.asStateFlow()

    internal val _skipSilence = MutableStateFlow(false)
    val skipSilence = _skipSilence.asStateFlow()

    /**
     * updateGain sets this at once, while the stored value is written in the background.
     */
    internal val _gainDb = MutableStateFlow(0f)
    val gainDb = _gainDb.asStateFlow()

    internal val _noiseReductionEnabled = MutableStateFlow(true)
    val noiseReductionEnabled = _noiseReductionEnabled.asStateFlow()

    internal val _noiseReductionMode = MutableStateFlow("System")
    val noiseReductionMode = _noiseReductionMode.asStateFlow()

    // Current recording markers (timestamps)
    private val _currentMarkers = MutableStateFlow<List<Long>>(emptyList())

    // Current recording typed markers
    private val _currentTypedMarkers = MutableStateFlow<List<RecordingMarker>>(emptyList())

    // Current recording notes
    private val _currentNotes = MutableStateFlow<List<RecordingNote>>(emptyList())

    /**
     * Lives only in memory; toggleKeepScreenAwake flips it and nothing stores it.
     */
    private val _keepScreenAwake = MutableStateFlow(false)
    val keepScreenAwake = _keepScreenAwake.asStateFlow()

    /**
     * Non-null while the trimmer is open; openTrimmer sets it and closeTrimmer clears it.
     */
    private val _trimmingRecording = MutableStateFlow<Recording?>(null)
    val trimmingRecording = _trimmingRecording.asStateFlow()

    /**
     * null means no trim is running. Each trim sets 0 first and puts null back when it ends,
     * whether it succeeded or failed.
     */
    internal val _trimProgress = MutableStateFlow<Float?>(null)
    val trimProgress = _trimProgress.asStateFlow()

    /**
     * The preview loop in toggleTrimmerPreview runs while this is true, so setting it false from
     * any method ends the loop at its next check.
     */
    private val _isTrimmerPlaying = MutableStateFlow(false)
    val isTrimmerPlaying = _isTrimmerPlaying.asStateFlow()

    /**
     * Last player position the preview loop read, refreshed every 50 ms.
     */
    private val _trimmerPlaybackMs = MutableStateFlow(0L)
    val trimmerPlaybackMs = _trimmerPlaybackMs.asStateFlow()

    /**
     * init overwrites these three format flows with the recorder's values. updateRemainingTime
     * computes from them, and stopRecording stores them in the Recording.
     */
    internal val _bitDepth = MutableStateFlow(SettingsRepository.DEFAULT_BIT_DEPTH)
    val bitDepth = _bitDepth.asStateFlow()

    internal val _sampleRate = MutableStateFlow(SettingsRepository.DEFAULT_SAMPLE_RATE)
    val sampleRate = _sampleRate.asStateFlow()

    internal val _channels = MutableStateFlow(SettingsRepository.DEFAULT_CHANNELS)
    val channels = _channels.asStateFlow()

    internal val _lowCutEnabled = MutableStateFlow(false)
    val lowCutEnabled = _lowCutEnabled.asStateFlow()

    internal val _limiterEnabled = MutableStateFlow(true)
    val limiterEnabled = _limiterEnabled.asStateFlow()

    internal val _autoGainEnabled = MutableStateFlow(true)
    val autoGainEnabled = _autoGainEnabled.asStateFlow()

    /**
     * Also overwritten in init from recorder.audioSource.
     */
    internal val _audioSource = MutableStateFlow(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
    val audioSource = _audioSource.asStateFlow()

    internal val _windReductionEnabled = MutableStateFlow(false)
    val windReductionEnabled = _windReductionEnabled.asStateFlow()

    internal val _humRemovalEnabled = MutableStateFlow(false)
    val humRemovalEnabled = _humRemovalEnabled.asStateFlow()

    internal val _deClickEnabled = MutableStateFlow(false)
    val deClickEnabled = _deClickEnabled.asStateFlow()

    /**
     * Read by both model download methods as a gate; updateNetworkAccessAllowed writes only the
     * store and leaves this flow as it is.
     */
    internal val _networkAccessAllowed = MutableStateFlow(false)
    val networkAccessAllowed = _networkAccessAllowed.asStateFlow()

    internal val _confirmStopRecording = MutableStateFlow(true)
    val confirmStopRecording = _confirmStopRecording.asStateFlow()

    internal val _transcriptionMode = MutableStateFlow("Auto")
    val transcriptionMode = _transcriptionMode.asStateFlow()

    /**
     * Created on first access. gemmaStatus further down reads it in a property initializer, so it
     * is in fact built during construction.
     */
    private val gemmaManager by lazy {
        GemmaModelManager(application)
    }

    internal val _batterySaverMode = MutableStateFlow(false)
    val batterySaverMode = _batterySaverMode.asStateFlow()

    // Waveform Settings
    internal val _showWaveform = MutableStateFlow(true)
    val showWaveform = _showWaveform.asStateFlow()

    internal val _showSpectrogram = MutableStateFlow(true)
    val showSpectrogram = _showSpectrogram.asStateFlow()

    /**
     * Handed to sessionManager when a session starts or resumes without the service.
     */
    internal val _uiRefreshRate = MutableStateFlow(0)
    val uiRefreshRate = _uiRefreshRate.asStateFlow()

    internal val _levelMeterHeight = MutableStateFlow(175)
    val levelMeterHeight = _levelMeterHeight.asStateFlow()

    internal val _themeType = MutableStateFlow("MIDNIGHT_CYAN")
    val themeType = _themeType.asStateFlow()

    internal val _isBiometricEnabled = MutableStateFlow(false)
    val isBiometricEnabled = _isBiometricEnabled.asStateFlow()

    /**
     * Only setAuthenticated changes it, so each new view model starts unauthenticated.
     */
    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated = _isAuthenticated.asStateFlow()

    // The stored lock setting, null until it has been read.
    val biometricLock: StateFlow<Boolean?> =
        settingsRepository.biometricEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Forwarded straight from the model managers; downloads, cancels and deletes below change them
     * through those managers.
     */
    val tinyModelStatus = modelManager.tinyModelStatus
    val baseModelStatus = modelManager.baseModelStatus
    val vocabFiStatus: StateFlow<ModelStatus> = modelManager.vocabFiStatus
    val gemmaStatus = gemmaManager.status

    /**
     * Used only by createBackup; restores go through exportManager.
     */
    private val backupManager = BackupManager(application)

    val transcriptionState = transcriptionDelegate.state
    private val _selectedTranscriptionModel = MutableStateFlow(WhisperModel.BASE_EN)
    /**
     * Reflects the delegate's selection, which setSelectedTranscriptionModel changes.
     */
    val selectedTranscriptionModel = transcriptionDelegate.selectedModel

    /**
     * summarizeTranscription and detectSpeakers both write this. A Success falls back to Idle
     * after 2 s, while an Error stays until the next run.
     */
    internal val _summaryState = MutableStateFlow<SummaryState>(SummaryState.Idle)
    val summaryState = _summaryState.asStateFlow()

    /**
     * Property initializers above this block run before it, so every flow it touches already
     * exists.
     */
    init {
        if (bindRecordingServiceOnInit) {
            // bindService returns before the connection callback, so the copies below come from
            // the injected recorder.
            bindRecordingService()
        }
        // Seeds the format and filter flows from the recorder so the screen shows the recorder's
        // current setup before any stored setting arrives.
        _bitDepth.value = recorder.bitDepth
        _sampleRate.value = recorder.sampleRate
        _channels.value = recorder.channels
        _lowCutEnabled.value = recorder.isLowCutFilterEnabled
        _limiterEnabled.value = recorder.isSoftwareLimiterEnabled
        _autoGainEnabled.value = recorder.isAutoGainControlEnabled
        _audioSource.value = recorder.audioSource
        
        // Runs after the format flows are seeded, because the estimate reads them.
        updateRemainingTime()
        
        viewModelScope.launch {
            // This hands the five flags to the session manager whenever any of them changes; it
            // sizes the live waveform and spectrogram from them. The empty collect only drives
            // the transform.
            combine(
                _batterySaverMode,
                _ultraHighDetailWaveform,
                _highDetailWaveform,
                _ultraHighDetailSpectrogram,
                _highDetailSpectrogram
            ) { batterySaver, ultraHighWave, highWave, ultraHighSpec, highSpec ->
                applySessionSettings(batterySaver, ultraHighWave, highWave, ultraHighSpec, highSpec)
            }.collect { }
        }
        
        // This collector lives as long as viewModelScope, so the WhileSubscribed upstream of
        // settingsUiState stays active and its value stays current for
        // applyCurrentSettingsToRecorder, togglePlayback and seekTo.
        viewModelScope.launch {
            settingsUiState.collect(SettingsStateCollector(this@RecordingViewModel))
        }
    }

    // Re-filters the recordings whenever the search query or the selected category changes
    val recordings: Flow<List<Recording>> = recordingsFlow()

    /**
     * Passed through from the repository unchanged.
     */
    val categories: Flow<List<String>> = repository.allCategories
    val allTranscriptions: Flow<List<Transcription>> = repository.allTranscriptions
    val bookmarks: Flow<List<Bookmark>> = repository.allBookmarks

    /**
     * Clears only the _uiError source of playbackError.
     */
    fun clearPlaybackError() {
        _uiError.value = null
    }

    fun updateSearchQuery(query: String) { _searchQuery.value = query }
    fun updateSelectedCategory(category: String) { _selectedCategory.value = category }

    fun clearSavedRecordingInfo() { _savedRecordingInfo.value = null }

    /**
     * Each of these setters returns before the write finishes; the new value shows up through
     * settingsUiState once the store emits it.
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
        // The ultra check reads the mirror flow, so it follows whatever that flow last held.
        viewModelScope.launch {
            settingsRepository.setHighDetailWaveform(enabled)
            if (!enabled && _ultraHighDetailWaveform.value) {
                settingsRepository.setUltraHighDetailWaveform(false)
            }
        }
    }

    fun updateUltraHighDetailWaveform(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setUltraHighDetailWaveform(enabled) }
    }
    fun updateHighDetailSpectrogram(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setHighDetailSpectrogram(enabled) }
    }
    fun updateUltraHighDetailSpectrogram(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setUltraHighDetailSpectrogram(enabled) }
    }

    fun updateSkipSilence(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setSkipSilence(enabled) }
    }

    /**
     * Converts dB to a linear factor with 10^(dB/20): 0 dB gives 1.0, +6 dB about 1.995, -6 dB
     * about 0.501. The recorder gets the value at once, while the stored setting is written in the
     * background.
     */
    fun updateGain(db: Float) {
        viewModelScope.launch { settingsRepository.setGainDb(db) }
        _gainDb.value = db
        val linear = 10.0.pow((db / 20.0f).toDouble()).toFloat() // dB to Linear conversion
        recorder.setGain(linear)
    }



    /**
     * The new value is derived from the mirror, so the store, the mirror and the recorder all get
     * the same flipped state.
     */
    fun toggleNoiseReduction() {
        val newValue = !_noiseReductionEnabled.value
        viewModelScope.launch { settingsRepository.setNoiseReductionEnabled(newValue) }
        _noiseReductionEnabled.value = newValue
        recorder.setNoiseReduction(newValue)
    }

    /**
     * The mode string goes to the recorder unchecked.
     */
    fun updateNoiseReductionMode(mode: String) {
        viewModelScope.launch { settingsRepository.setNoiseReductionMode(mode) }
        recorder.setNoiseReductionMode(mode)
        _noiseReductionMode.value = mode
    }

    /**
     * Refused while recording, and only 48000 or 44100 are accepted; on false nothing is stored or
     * changed.
     */
    fun updateRecordingSampleRate(sampleRate: Int): Boolean {
        if (recordingState.value.isRecording) return false
        if (sampleRate != 48000 && sampleRate != 44100) return false
        
        viewModelScope.launch { settingsRepository.setRecordingSampleRate(sampleRate) }
        recorder.sampleRate = sampleRate
        _sampleRate.value = recorder.sampleRate // Sync with actual recorder state
        
        // A new rate changes the bytes per second, so the time-left estimate is redone.
        updateRemainingTime()
        return true
    }

    /**
     * Same rules as the sample rate, with 16 and 24 as the only accepted depths.
     */
    fun updateRecordingBitDepth(bitDepth: Int): Boolean {
        if (recordingState.value.isRecording) return false
        if (bitDepth != 16 && bitDepth != 24) return false
        
        viewModelScope.launch { settingsRepository.setRecordingBitDepth(bitDepth) }
        recorder.bitDepth = bitDepth
        _bitDepth.value = recorder.bitDepth
        
        updateRemainingTime()
        return true
    }

    /**
     * Only mono (1) or stereo (2) are accepted, and not while recording.
     */
    fun updateRecordingChannels(channels: Int): Boolean {
        if (recordingState.value.isRecording) return false
        if (channels != 1 && channels != 2) return false
        
        viewModelScope.launch { settingsRepository.setRecordingChannels(channels) }
        recorder.channels = channels
        _channels.value = recorder.channels
        
        updateRemainingTime()
        return true
    }

    /**
     * The low-cut, limiter and auto-gain toggles each flip their mirror, store the result and
     * apply it to the recorder in one call.
     */
    fun toggleLowCut() {
        val newState = !_lowCutEnabled.value
        viewModelScope.launch { settingsRepository.setLowCutFilter(newState) }
        recorder.setLowCutFilter(newState)
        _lowCutEnabled.value = newState
    }

    fun toggleLimiter() {
        val newState = !_limiterEnabled.value
        viewModelScope.launch { settingsRepository.setSoftwareLimiter(newState) }
        recorder.setSoftwareLimiter(newState)
        _limiterEnabled.value = newState
    }

    fun toggleAutoGain() {
        val newState = !_autoGainEnabled.value
        viewModelScope.launch { settingsRepository.setAutoGainControl(newState) }
        recorder.setAutoGainControl(newState)
        _autoGainEnabled.value = newState
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the Boolean bindService returns is not
     * checked, and isServiceBound waits for the callback.
     */
    private fun bindRecordingService() {
        val intent = Intent(application, RecordingService::class.java)
        application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Reads one snapshot of settingsUiState and pushes every recorder-facing setting from it,
     * including the format values that updateRecordingSampleRate and its siblings refuse to change
     * while recording.
     */
    private fun applyCurrentSettingsToRecorder() {
        val settings = settingsUiState.value
        
        // Apply gain from dB to linear
        val linearGain = 10.0.pow((settings.gainDb / 20.0f).toDouble()).toFloat()
        // Same dB-to-linear formula as updateGain.
        recorder.setGain(linearGain)
        
        // Apply noise reduction settings
        recorder.setNoiseReduction(settings.noiseReductionEnabled)
        recorder.setNoiseReductionMode(settings.noiseReductionMode)
        recorder.setWindReduction(settings.windReduction)
        recorder.setHumRemoval(settings.humRemoval)
        recorder.setDeClick(settings.deClick)

        // Apply recording quality settings
        recorder.sampleRate = settings.recordingSampleRate
        // Assigned without the 44100/48000, 16/24 and 1/2 checks the update methods apply.
        recorder.bitDepth = settings.recordingBitDepth
        recorder.channels = settings.recordingChannels

        // Apply audio settings
        recorder.audioSource = settings.audioSource
        // Audio source, auto gain, low cut and limiter go to the recorder last.
        recorder.setAutoGainControl(settings.autoGainControl)
        recorder.setLowCutFilter(settings.lowCutFilter)
        recorder.setSoftwareLimiter(settings.softwareLimiter)
    }

    /**
     * Update audio source. Returns false if updating during recording.
     */
    fun updateAudioSource(source: Int): Boolean {
        // Unlike the format methods, only the recording state is checked here; any source value is
        // stored and passed on.
        if (recordingState.value.isRecording) return false
        viewModelScope.launch {
            settingsRepository.setAudioSource(source)
        }
        recorder.audioSource = source
        _audioSource.value = source
        return true
    }

    /**
     * Toggle wind reduction.
     */
    fun toggleWindReduction() {
        // Only the stored setting and the flag change here; the recorder gets the value when
        // settingsUiState emits it.
        val newState = !_windReductionEnabled.value
        viewModelScope.launch { settingsRepository.setWindReduction(newState) }
        _windReductionEnabled.value = newState
    }

    /**
     * Toggle hum removal.
     */
    fun toggleHumRemoval() {
        // As with wind reduction, the recorder is not called here.
        val newState = !_humRemovalEnabled.value
        viewModelScope.launch { settingsRepository.setHumRemoval(newState) }
        _humRemovalEnabled.value = newState
    }

    /**
     * Toggle de-click.
     */
    fun toggleDeClick() {
        // Same pattern as hum removal.
        val newState = !_deClickEnabled.value
        viewModelScope.launch { settingsRepository.setDeClick(newState) }
        _deClickEnabled.value = newState
    }

    /**
     * Writes only the store, leaving the _networkAccessAllowed flow that the download methods
     * check to the settings collection.
     */
    fun updateNetworkAccessAllowed(allowed: Boolean) {
        viewModelScope.launch {
            settingsRepository.setNetworkAccessAllowed(allowed)
        }
    }

    fun updateConfirmStopRecording(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setConfirmStopRecording(enabled)
        }
    }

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

    /**
     * Kept in memory only; the stored biometric setting is separate and comes through
     * biometricLock.
     */
    fun setAuthenticated(authenticated: Boolean) {
        _isAuthenticated.value = authenticated
    }

    // ── Models ────────────────────────────────────────────────────────────────

    fun downloadTranscriptionModel(model: WhisperModel) {
        // Blocked downloads report through _uiError and never reach the model manager.
        if (!_networkAccessAllowed.value) {
            _uiError.value = "Network access is disabled in Settings."
            return
        }
        // Progress and status show up in the model status flows forwarded above.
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
        // Same network gate as the transcription models.
        gemmaManager.download()
    }

    fun cancelGemmaModelDownload() {
        gemmaManager.cancelDownload()
    }

    fun retryTranscription() {
        // Any failure message from the retry lands in _uiError.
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

    /**
     * Stopping the player only when a preview runs leaves other playback alone; setting the flag
     * false also ends the preview loop.
     */
    fun closeTrimmer() {
        if (_isTrimmerPlaying.value) {
            player.stop()
            _isTrimmerPlaying.value = false
        }
        _trimmingRecording.value = null
    }

    /** Stops a running preview, or plays the range and stops once it reaches endTimeMs. */
    fun toggleTrimmerPreview(recording: Recording, startTimeMs: Long, endTimeMs: Long) {
        // A second call while a preview runs is a stop; otherwise the range plays from
        // startTimeMs.
        if (_isTrimmerPlaying.value) {
            player.stop()
            _isTrimmerPlaying.value = false
        } else {
            viewModelScope.launch {
                _isTrimmerPlaying.value = true
                player.playFile(File(recording.filePath), startTimeMs)
                // Polls every 50 ms and stops once the position reaches endTimeMs. With endTimeMs
                // 12000, a read of 12030 stops it, so playback can pass the end by up to one
                // polling step.
                while (_isTrimmerPlaying.value) {
                    val pos = player.currentPosition
                    _trimmerPlaybackMs.value = pos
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
        // Detection runs on an IO thread; detectAutoTrimBoundaries calls onDetected on the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            detectAutoTrimBoundaries(recording, onDetected)
        }
    }

    /**
     * The whole trim runs on an IO thread. _trimProgress is set from here and from the trimmer's
     * callback, and each trim starts by setting 0.
     */
    fun applyTrim(recording: Recording, startTimeMs: Long, endTimeMs: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            _trimProgress.value = 0f
            val sourceFile = File(recording.filePath)
            
            // Generate a unique name for the trimmed file
            val newFileName = "trimmed_${System.currentTimeMillis()}.flac"
            // The trimmed file sits beside the source, named from the current time in
            // milliseconds.
            val destFile = File(sourceFile.parent, newFileName)
            
            // A false result means no new row is inserted and reportTrimFailure runs.
            val success = AudioTrimmer.trimFlac(sourceFile, destFile, startTimeMs, endTimeMs) { progress ->
                _trimProgress.value = progress
            }
            
            if (success) {
                // Duration is the kept span: trimming 5000..65000 gives 60000.
                val updatedDuration = endTimeMs - startTimeMs
                
                // Shift markers and notes that are within range
                val updatedTypedMarkers = recording.typedMarkers
                    .filter { it.timestampMs in startTimeMs..endTimeMs }
                    .map { it.copy(timestampMs = it.timestampMs - startTimeMs) }
                    
                // The range is inclusive at both ends, so items at exactly the cut points stay.
                // With start 5000 and end 65000, a note at 5000 moves to 0, one at 65000 to 60000,
                // and one at 70000 is dropped.
                val updatedLegacyNotes = recording.notes
                    .filter { it.timestampMs in startTimeMs..endTimeMs }
                    .map { it.copy(timestampMs = it.timestampMs - startTimeMs) }
                // Plain timestamp markers get the same filter and shift as typed markers and
                // notes.
                val updatedMarkers = recording.markers
                    .filter { it in startTimeMs..endTimeMs }
                    .map { it - startTimeMs }
                
                // Create the new recording version instead of modifying in-place
                val trimmedRecording = recording.copy(
                    id = 0,
                    title = "${recording.title} (Trimmed)",
                    filePath = destFile.absolutePath,
                    durationMs = updatedDuration,
                    markers = updatedMarkers,
                    typedMarkers = updatedTypedMarkers,
                    notes = updatedLegacyNotes
                )
                
                // The original recording and its file are left as they are; the trimmed take is
                // inserted beside it.
                repository.insertRecording(trimmedRecording)
                // The finish callbacks run on the main thread after the insert completes.
                withContext(Dispatchers.Main) { finishTrimSuccess() }
            } else {
                withContext(Dispatchers.Main) { reportTrimFailure() }
            }
        }
    }

    /**
     * The repository call runs in the background; the method returns at once.
     */
    fun deleteTranscription(transcription: Transcription) {
        viewModelScope.launch {
            repository.deleteTranscription(transcription)
        }
    }

    /**
     * Also resets what gemmaStatus reports.
     */
    fun deleteGemmaModel() {
        gemmaManager.delete()
    }

    /**
     * Saves a copy through insertTranscription; every other field, the id included, comes from the
     * given transcription.
     */
    fun updateTranscriptionText(transcription: Transcription, text: String) {
        viewModelScope.launch {
            repository.insertTranscription(transcription.copy(text = text))
        }
    }

    // ── AI Summary ──────────────────────────────────────────────────────────

    /**
     * Summarize a single [Transcription] using Gemini Nano when available and
     * falling back to LiteRT-LM otherwise.
     */
    fun summarizeTranscription(transcription: Transcription) {
        // Gemini Nano is tried first; a blank result from it is the signal to fall back to the
        // downloaded LiteRT-LM model.
        viewModelScope.launch {
            _summaryState.value = SummaryState.LoadingModel

            val nanoEngine = GeminiNanoSummaryEngine(application)
            // The progress job runs alongside summarize and is cancelled as soon as summarize
            // returns, whatever it returned.
            val nanoProgressJob = launch {
                NanoSummaryJob(nanoEngine, this@RecordingViewModel)()
            }
            val nanoSummary = nanoEngine.summarize(transcription.text)
            nanoProgressJob.cancel()

            // A non-blank summary is saved onto the transcription and shown as Success for 2 s
            // before the state returns to Idle.
            if (nanoSummary.isNotBlank()) {
                repository.insertTranscription(transcription.copy(summary = nanoSummary))
                _summaryState.value = SummaryState.Success(nanoSummary)
                delay(2.seconds)
                _summaryState.value = SummaryState.Idle
                return@launch
            }

            // Without a local model path the fallback cannot run, so the error goes both to
            // _uiError and to _summaryState.
            val modelPath = gemmaManager.getModelPath()
            if (modelPath == null) {
                val message = "Gemini Nano is unavailable and the AI summary model is not downloaded. Visit Transcribe tab."
                _uiError.value = message
                _summaryState.value = SummaryState.Error(message)
                return@launch
            }

            // A new engine is created for each call and closed after use.
            val engine = LiteRTLMSummaryEngine(application, modelPath)
            currentSummaryEngine = engine

            // Same pattern as the Nano progress job, cancelled once summarize returns.
            val progressJob = launch {
                PipeSummaryJob(engine, this@RecordingViewModel)()
            }
            val summary = engine.summarize(transcription.text)
            progressJob.cancel()
            // Closed before the result is checked, so the engine is released whether or not the
            // summary is empty.
            engine.close()

            // An Error already in _summaryState is kept rather than replaced by the generic
            // empty-summary message.
            if (summary.isNotBlank()) {
                repository.insertTranscription(transcription.copy(summary = summary))
                _summaryState.value = SummaryState.Success(summary)
                delay(2.seconds)
                _summaryState.value = SummaryState.Idle
            } else if (_summaryState.value !is SummaryState.Error) {
                _summaryState.value = SummaryState.Error("AI generated an empty summary.")
            }
        }
    }

    /**
     * Run speaker diarization on a saved transcription using LiteRT-LM.
     */
    fun detectSpeakers(transcription: Transcription) {
        // There is no Gemini Nano attempt here; speaker detection needs the downloaded model.
        viewModelScope.launch {
            _summaryState.value = SummaryState.LoadingModel

            val modelPath = gemmaManager.getModelPath()
            if (modelPath == null) {
                val message = "Download the AI summary model before running speaker detection."
                _uiError.value = message
                _summaryState.value = SummaryState.Error(message)
                return@launch
            }

            // As in summarizeTranscription, the engine exists for this one call.
            val engine = LiteRTLMSummaryEngine(application, modelPath)
            val progressJob = launch {
                PipeSummaryJob(engine, this@RecordingViewModel)()
            }
            val labeledTranscript = engine.detectSpeakers(transcription.text)
            progressJob.cancel()
            // Closed before the result is checked.
            engine.close()

            if (labeledTranscript.isNotBlank()) {
                // The labeled transcript goes into speakerTranscript; the original text is saved
                // unchanged.
                repository.insertTranscription(transcription.copy(speakerTranscript = labeledTranscript))
                // Success carries the labeled text, not a summary.
                _summaryState.value = SummaryState.Success(labeledTranscript)
                delay(2.seconds)
                _summaryState.value = SummaryState.Idle
            } else if (_summaryState.value !is SummaryState.Error) {
                // As in summarizeTranscription, an earlier Error is kept.
                _summaryState.value = SummaryState.Error("AI generated an empty speaker transcript.")
            }
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Change which [WhisperModel] the user has selected for transcription.
     */
    fun setSelectedTranscriptionModel(model: WhisperModel) {
        // The choice is held by the delegate, which transcribeRecording then uses.
        transcriptionDelegate.setSelectedModel(model)
    }

    /**
     * Transcribe a recording using the currently selected transcription model.
     * Delegates transcription to [TranscriptionDelegate].
     */
    fun transcribeRecording(recording: Recording) {
        // Errors from the delegate go to _uiError and so to playbackError.
        transcriptionDelegate.transcribeRecording(recording) { error ->
            _uiError.value = error
        }
    }

    /**
     * Does nothing unless recording. The position is the durationMs in recordingState, which on
     * the service path the timer refreshes once a second, so a marker can trail the audio by up to
     * about a second.
     */
    fun addMarker() {
        if (recordingState.value.isRecording) {
            val currentMs = recordingState.value.durationMs
            // Each marker goes into both lists: the plain timestamps and a typed entry labelled
            // "Marker".
            _currentMarkers.value += currentMs
            _currentTypedMarkers.value += RecordingMarker(currentMs, "Marker")
        }
    }

    /**
     * Returns false and records nothing when not recording. A blank type becomes "Marker", and "
     * Laugh " is stored as "Laugh".
     */
    fun addTypedMarker(type: String): Boolean {
        if (!recordingState.value.isRecording) return false
        val trimmedType = type.trim().ifEmpty { "Marker" }
        val position = recordingState.value.durationMs
        _currentMarkers.value = _currentMarkers.value + position
        _currentTypedMarkers.value = _currentTypedMarkers.value + RecordingMarker(
            timestampMs = position,
            type = trimmedType
        )
        return true
    }

    /**
     * Refused when not recording or when the trimmed text is empty; the note takes the current
     * durationMs as its time.
     */
    fun addNote(text: String): Boolean {
        if (!recordingState.value.isRecording) return false
        val trimmedText = text.trim()
        if (trimmedText.isEmpty()) return false
        _currentNotes.value = _currentNotes.value + RecordingNote(
            timestampMs = recordingState.value.durationMs,
            text = trimmedText
        )
        return true
    }

    fun toggleKeepScreenAwake() {
        _keepScreenAwake.value = !_keepScreenAwake.value
    }

    /**
     * Returns false without touching the recorder when not recording.
     */
    fun checkpointRecording(): Boolean {
        if (!recordingState.value.isRecording) return false
        recorder.checkpoint()
        return true
    }

    /**
     * Estimates time left from free disk space and the current format. At 48000 Hz, 1 channel and
     * 16 bits, that is 96000 bytes per second, halved to 48000 for an assumed 2:1 compression;
     * 4800000000 free bytes then give 100000 s, which is 27 h 46 min after integer division.
     */
    internal fun updateRemainingTime() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val availableBytes = diskSpaceProvider.getAvailableBytes(recordingsDirectory.absolutePath)
                
                val currentSampleRate = _sampleRate.value
                val currentChannels = _channels.value
                val currentBitDepth = _bitDepth.value
                
                // Integer math: 48000 Hz stereo at 24 bits is 288000 bytes per second, well inside
                // Int range.
                val bytesPerSecondAc = (currentSampleRate * currentChannels * currentBitDepth) / 8
                val estimatedCompressionRatio = 2
                
                val bytesPerSecond = bytesPerSecondAc / estimatedCompressionRatio
                // A zero rate gives 0 s instead of dividing by zero.
                val remainingSeconds = if (bytesPerSecond > 0) availableBytes / bytesPerSecond else 0L
                val hours = remainingSeconds / 3600
                val minutes = (remainingSeconds % 3600) / 60
                // The result is handed over on the main thread.
                withContext(Dispatchers.Main) {
                    RemainingTimeUpdate(this@RecordingViewModel, hours, minutes)()
                }
            } catch (e: Exception) {
                // Any failure, the disk query included, shows "Unknown".
                sessionManager.updateRemainingTimeText("Unknown")
            }
        }
    }

    /**
     * A second call while recording returns without touching anything. The directory is created on
     * demand, and each take gets a file named from the start time in milliseconds.
     */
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
            
            // Service path: the service starts first, then its recorder is adopted so later setter
            // calls reach it, and sessionManager is synced with duration 0.
            if (isServiceBound) {
                recordingService?.startRecording(file)
                recordingService?.getRecorder()?.let { boundRecorder ->
                    recorder = boundRecorder
                    sessionManager.useRecorder(boundRecorder)
                }
                sessionManager.syncState(
                    durationMs = 0L,
                    isRecording = recorder.isRecording,
                    isPaused = recorder.isPaused
                )
            } else {
                // Without the service, sessionManager runs the session itself at the stored
                // refresh rate.
                sessionManager.startSession(file, _uiRefreshRate.value)
            }
            
            // Clears markers and notes left from before, so the new take starts with none.
            _currentMarkers.value = emptyList()
            _currentTypedMarkers.value = emptyList()
            _currentNotes.value = emptyList()
            
            // Only the service path needs the polling timer; sessionManager tracks its own
            // session.
            if (isServiceBound) {
                startRecordingTimer()
            }
        }
    }

    /**
     * Returns unless recording and not already paused.
     */
    fun pauseRecording() {
        if (!recordingState.value.isRecording || recordingState.value.isPaused) return
        
        // On the service path the duration comes from the service, falling back to the value
        // already shown.
        if (isServiceBound) {
            recordingService?.pauseRecording()
            sessionManager.syncState(
                durationMs = recordingService?.getDuration() ?: recordingState.value.durationMs,
                isRecording = recorder.isRecording,
                isPaused = recorder.isPaused
            )
            return
        }
        sessionManager.pauseSession()
    }

    /**
     * Returns unless recording and paused.
     */
    fun resumeRecording() {
        if (!recordingState.value.isRecording || !recordingState.value.isPaused) return
        
        if (isServiceBound) {
            recordingService?.resumeRecording()
            sessionManager.syncState(
                durationMs = recordingService?.getDuration() ?: recordingState.value.durationMs,
                isRecording = recorder.isRecording,
                isPaused = recorder.isPaused
            )
            return
        }
        // Resumes at the stored refresh rate, as at start.
        sessionManager.resumeSession(_uiRefreshRate.value)
    }

    /**
     * Returns at once if nothing is recording. The steps run in order: stop the recording, read
     * the final duration, insert the Recording, publish savedRecordingInfo; the finally block
     * resets the take in every case.
     */
    fun stopRecording(title: String = "New Recording", category: String = "Default") {
        viewModelScope.launch {
            if (!recordingState.value.isRecording) return@launch
            try {
                if (isServiceBound) {
                    recordingService?.stopRecording()
                    // The timer is cancelled so it does not sync a stale state back in after the
                    // stop.
                    recordingTimerJob?.cancel()
                    sessionManager.stopSession()
                } else {
                    sessionManager.stopSession()
                }
                // Read after stopSession, so it is the duration sessionManager ends with.
                val finalDuration = recordingState.value.durationMs
                
                currentOutputFile?.let { file ->
                    val normalizedTitle = title.trim().ifEmpty { "New Recording" }
                    // A blank title or category falls back to "New Recording" or "Default".
                    val normalizedCategory = category.trim().ifEmpty { "Default" }
                    // If no duration was tracked, wall-clock time since the start is used, pauses
                    // included: a start at 1000000 and a stop at 1065000 store 65000.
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
                        markers = _currentMarkers.value,
                        typedMarkers = _currentTypedMarkers.value,
                        notes = _currentNotes.value
                    )
                    // The format saved is the current value of the mirror flows.
                    repository.insertRecording(recording)
                    _savedRecordingInfo.value = SavedRecordingInfo(
                        title = normalizedTitle,
                        durationMs = calculatedDuration,
                        category = normalizedCategory,
                        filePath = file.absolutePath
                    )
                }
            } catch (e: Exception) {
                // Any exception above, including one from the insert, becomes a message instead of
                // a crash.
                _uiError.value = "Failed to save recording: ${e.message}"
            } finally {
                // Runs even after a failure, so a failed save still drops the file reference, the
                // markers and the notes.
                currentOutputFile = null
                _currentMarkers.value = emptyList()
                _currentTypedMarkers.value = emptyList()
                _currentNotes.value = emptyList()
                // A finished take used disk space, so the estimate is redone.
                updateRemainingTime()
            }
        }
    }

    /**
     * The first sync comes one second after start. When the service disconnects, the loop keeps
     * running but stops syncing until the flag is true again.
     */
    private fun startRecordingTimer() {
        recordingTimerJob?.cancel()
        recordingTimerJob = viewModelScope.launch {
            while (isActive) {
                delay(1000)

                // Pull data from Service if bound
                if (isServiceBound) {
                    val serviceDuration = recordingService?.getDuration() ?: 0L
                    sessionManager.syncState(serviceDuration, recorder.isRecording, recorder.isPaused)
                }
            }
        }
    }

    /**
     * Playback settings are a snapshot of settingsUiState at the moment of the call.
     */
    fun togglePlayback(recording: Recording) {
        viewModelScope.launch {
            playbackManager.playRecording(recording.filePath, settingsUiState.value)
        }
    }

    fun updatePlaybackGain(db: Float) {
        playbackManager.setPlaybackGainDb(db)
    }

    /**
     * The cache is prepared only while the high precision mirror is on.
     */
    fun onRecordingDetailOpened(recording: Recording) {
        if (highPrecisionSeeking.value) {
            playbackCacheManager.prepareCache(recording)
        }
    }

    /**
     * Passes the recording's stored duration along with the target position and a snapshot of the
     * settings.
     */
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

    /**
     * The row is deleted first and then the file; a missing file is skipped, and the result of
     * delete is not checked.
     */
    fun deleteRecording(recording: Recording) {
        viewModelScope.launch {
            repository.deleteRecording(recording)
            val file = File(recording.filePath)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * Refused for "All", "Default" or an unchanged name. It reads one snapshot of all recordings
     * and updates each match separately, so renaming "Work" to "Office" rewrites every "Work" row.
     */
    fun renameCategory(oldName: String, newName: String) {
        if (oldName == "All" || oldName == "Default" || oldName == newName) return
        viewModelScope.launch {
            val recordings = repository.allRecordings.first()
            recordings.filter { it.category == oldName }.forEach {
                repository.updateRecording(it.copy(category = newName))
            }
        }
    }

    /**
     * Recordings are not deleted; each one in the category is moved to "Default".
     */
    fun deleteCategory(category: String) {
        if (category == "All" || category == "Default") return
        viewModelScope.launch {
            val recordings = repository.allRecordings.first()
            recordings.filter { it.category == category }.forEach {
                repository.updateRecording(it.copy(category = "Default"))
            }
        }
    }

    /** Factory reset: Wipe the DB, delete all audio files and models, and reset the settings */
    fun factoryReset(onComplete: () -> Unit) {
        // Runs in order: stop audio, cancel queued work, clear the database, delete recordings and
        // models, reset settings, then call onComplete. An exception in any step skips the rest,
        // onComplete included.
        viewModelScope.launch {
            // 1. Stop any active player or recorder
            recorder.stop()
            // Stops only the current recorder, which is the service's recorder once bound.
            player.stop()
            // Queued transcriptions would otherwise run on recordings that are about to go.
            WorkManager.getInstance(application).cancelAllWorkByTag("transcription")

            // 2. Clear the database
            val db = SoumariDatabase.getDatabase(application.applicationContext)
            // The table wipe runs off the main thread.
            withContext(Dispatchers.IO) {
                clearAllDatabaseTables(db)
            }

            // 3. Delete all files in recordings directory (recursively)
            recordingsDirectory.deleteRecursively()
            // The directory is recreated empty after the recursive delete.
            recordingsDirectory.mkdirs()

            // 4. Delete the models directory
            val modelsDir = File(application.filesDir, "models")
            modelsDir.deleteRecursively()
            File(application.filesDir, "ai_models").deleteRecursively()
            // Deleting each model through its manager also resets the status it reports.
            WhisperModel.entries.forEach { modelManager.deleteModel(it) }
            // Model files were already deleted above; this call also resets what gemmaStatus
            // reports.
            gemmaManager.delete()

            // 5. Reset the settings
            settingsRepository.setBatterySaverMode(false)
            // Only the settings listed here are reset; theme, biometric lock, waveform and
            // spectrogram visibility, level meter height, wind, hum, de-click, skip silence and
            // transcription mode keep their stored values.
            settingsRepository.setHighPrecisionSeeking(true)
            settingsRepository.setNormalizePlayback(false)
            settingsRepository.setExtremeNormalizePlayback(false)
            settingsRepository.setHighDetailWaveform(false)
            settingsRepository.setUltraHighDetailWaveform(false)
            settingsRepository.setHighDetailSpectrogram(false)
            settingsRepository.setUltraHighDetailSpectrogram(false)
            settingsRepository.setRecordingSampleRate(48000)
            settingsRepository.setRecordingBitDepth(16)
            settingsRepository.setRecordingChannels(1)
            settingsRepository.setLowCutFilter(false)
            settingsRepository.setSoftwareLimiter(true)
            settingsRepository.setAutoGainControl(true)
            settingsRepository.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            settingsRepository.setNoiseReductionMode("System")
            settingsRepository.setNoiseReductionEnabled(true)
            settingsRepository.setGainDb(0f)
            settingsRepository.setNetworkAccessAllowed(false)
            settingsRepository.setConfirmStopRecording(true)
            settingsRepository.setUiRefreshRate(0)

            // Called inside viewModelScope after every write has finished.
            onComplete()
        }
    }

    /** Shares the recording file through a chooser */
    fun shareRecording(recording: Recording) {
        // A missing file returns silently with no error shown.
        val file = File(recording.filePath)
        if (!file.exists()) return

        // FileProvider throws unless this authority matches a provider registered for the app and
        // the file lies under one of its configured paths.
        val uri = FileProvider.getUriForFile(
            application,
            "com.pelvevio.soumari.file_provider",
            file
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/flac"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The receiving app can read the URI only through this grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, "Share Recording")
        // Starting an activity from the Application context requires FLAG_ACTIVITY_NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(chooser)
    }

    /**
     * Each export reports failures through _uiError.
     */
    fun exportWav(recording: Recording) {
        exportManager.exportWav(recording) { _uiError.value = it }
    }

    fun exportMarkdown(recording: Recording) {
        exportManager.exportMarkdown(recording) { _uiError.value = it }
    }

    fun exportText(recording: Recording) {
        exportManager.exportText(recording) { _uiError.value = it }
    }

    fun exportPdf(recording: Recording) {
        exportManager.exportPdf(recording) { _uiError.value = it }
    }

    /**
     * The image is rendered on an IO thread; a null URI means it failed, and a short toast on the
     * main thread says so.
     */
    fun shareVisualQuote(recording: Recording, text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val uri = ExportUtility.exportToImage(application, recording, text)
            if (uri != null) {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(shareIntent, "Share Visual Quote")
                // Same NEW_TASK requirement as shareRecording.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(chooser)
            } else {
                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(
                        application,
                        "Visual quote failed. Try text-only export.",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * The encrypted backup is written into the cache directory and offered through a chooser only
     * on success. onComplete gets the result either way, after the chooser has been started.
     */
    fun createBackup(password: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            val backupDir = File(application.cacheDir, "soumari_backup.enc")
            val success = backupManager.createBackup(password, backupDir)
            if (success) {
                val uri = FileProvider.getUriForFile(
                    application,
                    "com.pelvevio.soumari.file_provider",
                    backupDir
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(shareIntent, "Save Soumari Backup")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(chooser)
            }
            onComplete(success)
        }
    }

    /**
     * Delegated to exportManager, which calls onComplete with the result.
     */
    fun restoreBackup(password: String, backupUri: android.net.Uri, onComplete: (Boolean) -> Unit) {
        exportManager.restoreBackup(password, backupUri, onComplete)
    }

    override fun onCleared() {
        // A recording that RecordingService is still running goes on; the recorder is stopped
        // only when no service is bound. unbindService throws if the connection is not bound, so
        // it is only called while the connection callbacks report it bound.
        if (!isServiceBound) recorder.stop()
        // Unbinding only when the callback reported a connection keeps unbindService from being
        // called on a connection that never bound.
        if (isServiceBound) application.unbindService(serviceConnection)
        // Stops any playback and cancels the polling timer.
        playbackManager.stop(); recordingTimerJob?.cancel()
    }
}
