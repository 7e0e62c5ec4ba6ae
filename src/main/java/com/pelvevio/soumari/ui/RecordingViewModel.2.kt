package com.pelvevio.soumari.ui

import android.app.Application
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.ai.SummaryState
import com.pelvevio.soumari.backup.BackupManager
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingMarker
import com.pelvevio.soumari.data.RecordingNote
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.SettingsDataSource
import com.pelvevio.soumari.recorder.AudioPlayer
import com.pelvevio.soumari.recorder.AudioRecorder
import com.pelvevio.soumari.recorder.DiskSpaceProvider
import com.pelvevio.soumari.recorder.PlaybackCacheManager
import com.pelvevio.soumari.recorder.RecordingService
import com.pelvevio.soumari.recorder.RecordingSessionManager
import com.pelvevio.soumari.transcribe.ModelManager
import com.pelvevio.soumari.transcribe.WhisperModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn

class RecordingViewModel @Inject constructor(
    private val application: Application,
    private val repository: RecordingRepository,
    private val settingsRepository: SettingsDataSource,
    private var recorder: AudioRecorder,
    private val player: AudioPlayer,
    private val playbackDispatcher: CoroutineDispatcher,
    private val recordingsDirectory: File,
    private val modelManager: ModelManager,
    private val diskSpaceProvider: DiskSpaceProvider,
    private val sessionManager: RecordingSessionManager,
    private val playbackCacheManager: PlaybackCacheManager
) : ViewModel() {

    private var recordingService: RecordingService? = null
    private var isServiceBound = false
    private val bindRecordingServiceOnInit = true

    /**
     * All three helpers run in viewModelScope, so their work is cancelled when the ViewModel is
     * cleared.
     */
    private val playbackManager = PlaybackManager(player, playbackDispatcher, viewModelScope, playbackCacheManager)
    private val transcriptionDelegate = TranscriptionDelegate(application, modelManager, viewModelScope)
    private val exportManager = ExportManager(application, repository, viewModelScope)

    /**
     * The 31 flows go through the array form of combine, so values[i] depends only on argument
     * order. Inserting or reordering a setting without shifting every index makes a cast throw
     * ClassCastException or assign a value to the wrong field. Until every source has emitted,
     * readers see the SettingsUiState() defaults.
     */
    val settingsUiState: StateFlow<SettingsUiState> = combine(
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
            sampleRate = values[7] as Int,
            bitDepth = values[8] as Int,
            channels = values[9] as Int,
            lowCutEnabled = values[10] as Boolean,
            limiterEnabled = values[11] as Boolean,
            autoGainEnabled = values[12] as Boolean,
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
            isBiometricEnabled = values[30] as Boolean
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsUiState())

    /**
     * serviceConnection must stay declared above init. Property initializers and init blocks run
     * in textual order, so bindRecordingService() in init would otherwise see it uninitialised.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast throws ClassCastException if the binder is not a RecordingBinder.
            val binder = service as RecordingService.RecordingBinder
            recordingService = binder.getService()
            isServiceBound = true
            // Use the service's recorder so a recording running in the service stays in sync
            this@RecordingViewModel.recorder = recordingService?.getRecorder() ?: recorder
            sessionManager.useRecorder(this@RecordingViewModel.recorder)
            recordingService?.let { boundService ->
                val duration = boundService.getDuration()
                // A positive duration means the service already holds a session. Only then is the
                // UI state synced and the timer restarted; at zero, nothing is carried over.
                if (duration > 0L) {
                    sessionManager.syncState(
                        duration = duration,
                        isRecording = this@RecordingViewModel.recorder.isRecording,
                        isPaused = this@RecordingViewModel.recorder.isPaused
                    )
                    startRecordingTimer()
                }
            }
            // The init collector configured the previous recorder instance and only re-runs when a
            // setting changes. The current settings therefore have to be pushed to the swapped-in
            // recorder here.
            applyCurrentSettingsToRecorder()
        }

        // The recorder taken from the service is kept after disconnect; only the service reference
        // and the bound flag are cleared.
        override fun onServiceDisconnected(name: ComponentName?) {
            recordingService = null
            isServiceBound = false
        }
    }

    private val recordingState = sessionManager.recordingState
    private val playbackState = playbackManager.state
    private val _uiError = MutableStateFlow<String?>(null)

    /**
     * The most recent emission from any of the three sources wins. A null error mapped from a
     * playback or transcription state update replaces an error set by another source.
     */
    private val playbackError = merge(
        playbackManager.state.map { it.error },
        transcriptionDelegate.state.map { it.error },
        _uiError
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Each projection is its own StateFlow. It stops 5 seconds after its last subscriber leaves
     * and restarts from its initial value on resubscription.
     */
    private val isPlaying = playbackState.map { it.isPlaying }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val currentlyPlayingFilePath = playbackState.map { it.currentlyPlayingFilePath }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    private val playbackProgress = playbackState.map { it.playbackProgress }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    private val totalDuration = playbackState.map { it.totalDuration }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    private val isPreparingPlayback = playbackState.map { it.isPreparingPlayback }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val isRecording = recordingState.map { it.isRecording }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val isPaused = recordingState.map { it.isPaused }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val recordingDuration = recordingState.map { it.duration }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    private val amplitude = recordingState.map { it.amplitude }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)
    private val waveformSamples = recordingState.map { it.waveformSamples }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FloatArray(0))
    private val spectrogramFrames = recordingState.map { it.spectrogramFrames }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val remainingTimeText = recordingState.map { it.remainingTimeText }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "--:--")

    private val _savedRecordingInfo = MutableStateFlow<SavedRecordingInfo?>(null)
    val savedRecordingInfo = _savedRecordingInfo.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * "All" means no category filter; recordings compares against the same literal.
     */
    private val _selectedCategory = MutableStateFlow("All")
    val selectedCategory = _selectedCategory.asStateFlow()

    private val _highPrecisionSeeking = MutableStateFlow(true)
    val highPrecisionSeeking = _highPrecisionSeeking.asStateFlow()

    private val _normalizePlayback = MutableStateFlow(false)
    val normalizePlayback = _normalizePlayback.asStateFlow()

    private val _extremeNormalizePlayback = MutableStateFlow(false)
    val extremeNormalizePlayback = _extremeNormalizePlayback.asStateFlow()

    private val _highDetailWaveform = MutableStateFlow(false)
    val highDetailWaveform = _highDetailWaveform.asStateFlow()

    private val _ultraHighDetailWaveform = MutableStateFlow(false)
    val ultraHighDetailWaveform = _ultraHighDetailWaveform.asStateFlow()

    private val _highDetailSpectrogram = MutableStateFlow(false)
    val highDetailSpectrogram = _highDetailSpectrogram.asStateFlow()

    private val _ultraHighDetailSpectrogram = MutableStateFlow(false)
    val ultraHighDetailSpectrogram = _ultraHighDetailSpectrogram.asStateFlow()

    private val _skipSilence = MutableStateFlow(false)
    val skipSilence = _skipSilence.asStateFlow()

    private val _gainDb = MutableStateFlow(0f)
    val gainDb = _gainDb.asStateFlow()

    private val _noiseReductionEnabled = MutableStateFlow(true)
    val noiseReductionEnabled = _noiseReductionEnabled.asStateFlow()

    private val _noiseReductionMode = MutableStateFlow("System")
    val noiseReductionMode = _noiseReductionMode.asStateFlow()

    private val _currentMarkers = MutableStateFlow<List<Long>>(emptyList())
    private val _currentTypedMarkers = MutableStateFlow<List<RecordingMarker>>(emptyList())
    private val _currentNotes = MutableStateFlow<List<RecordingNote>>(emptyList())

    private val _keepScreenAwake = MutableStateFlow(false)
    val keepScreenAwake = _keepScreenAwake.asStateFlow()

    private val _trimmingRecording = MutableStateFlow<Recording?>(null)
    val trimmingRecording = _trimmingRecording.asStateFlow()

    private val _trimProgress = MutableStateFlow<Float?>(null)
    val trimProgress = _trimProgress.asStateFlow()

    private val _isTrimmerPlaying = MutableStateFlow(false)
    val isTrimmerPlaying = _isTrimmerPlaying.asStateFlow()

    private val _trimmerPlaybackMs = MutableStateFlow(0L)
    val trimmerPlaybackMs = _trimmerPlaybackMs.asStateFlow()

    private val _bitDepth = MutableStateFlow(16)
    val bitDepth = _bitDepth.asStateFlow()

    private val _sampleRate = MutableStateFlow(48000)
    val sampleRate = _sampleRate.asStateFlow()

    private val _channels = MutableStateFlow(1)
    val channels = _channels.asStateFlow()

    private val _lowCutEnabled = MutableStateFlow(false)
    val lowCutEnabled = _lowCutEnabled.asStateFlow()

    private val _limiterEnabled = MutableStateFlow(true)
    val limiterEnabled = _limiterEnabled.asStateFlow()

    private val _autoGainEnabled = MutableStateFlow(true)
    val autoGainEnabled = _autoGainEnabled.asStateFlow()

    /**
     * This placeholder is replaced in init by recorder.getAudioSource().
     */
    private val _audioSource = MutableStateFlow(7)
    val audioSource = _audioSource.asStateFlow()

    private val _windReductionEnabled = MutableStateFlow(false)
    val windReductionEnabled = _windReductionEnabled.asStateFlow()

    private val _humRemovalEnabled = MutableStateFlow(false)
    val humRemovalEnabled = _humRemovalEnabled.asStateFlow()

    private val _deClickEnabled = MutableStateFlow(false)
    val deClickEnabled = _deClickEnabled.asStateFlow()

    private val _networkAccessAllowed = MutableStateFlow(false)
    val networkAccessAllowed = _networkAccessAllowed.asStateFlow()

    private val _confirmStopRecording = MutableStateFlow(true)
    val confirmStopRecording = _confirmStopRecording.asStateFlow()

    private val _transcriptionMode = MutableStateFlow("Auto")
    val transcriptionMode = _transcriptionMode.asStateFlow()

    /**
     * Although lazy, this is created during construction, because gemmaStatus reads
     * gemmaManager.status in its initializer.
     */
    private val gemmaManager by lazy { GemmaManager(application) }

    private val _batterySaverMode = MutableStateFlow(false)
    val batterySaverMode = _batterySaverMode.asStateFlow()

    private val _showWaveform = MutableStateFlow(true)
    val showWaveform = _showWaveform.asStateFlow()

    private val _showSpectrogram = MutableStateFlow(true)
    val showSpectrogram = _showSpectrogram.asStateFlow()

    private val _uiRefreshRate = MutableStateFlow(0)
    val uiRefreshRate = _uiRefreshRate.asStateFlow()

    private val _levelMeterHeight = MutableStateFlow(175)
    val levelMeterHeight = _levelMeterHeight.asStateFlow()

    private val _themeType = MutableStateFlow("MIDNIGHT_CYAN")
    val themeType = _themeType.asStateFlow()

    private val _isBiometricEnabled = MutableStateFlow(false)
    val isBiometricEnabled = _isBiometricEnabled.asStateFlow()

    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated = _isAuthenticated.asStateFlow()

    val tinyModelStatus = modelManager.tinyModelStatus
    val baseModelStatus = modelManager.baseModelStatus
    val vocabFiStatus = modelManager.vocabFiStatus
    val gemmaStatus = gemmaManager.status

    val backupManager = BackupManager(application)

    val transcriptionState = transcriptionDelegate.state
    private val _selectedTranscriptionModel = MutableStateFlow(WhisperModel.BASE_EN)
    val selectedTranscriptionModel = transcriptionDelegate.selectedModel

    private val _summaryState = MutableStateFlow<SummaryState>(SummaryState.Idle)
    val summaryState = _summaryState.asStateFlow()

    /**
     * Properties declared below this block (recordings, categories, bookmarks) are still
     * uninitialised while it runs, so init must not touch them.
     */
    init {
        if (bindRecordingServiceOnInit) {
            bindRecordingService()
        }
        // These overwrite the placeholder defaults above with the recorder's actual configuration.
        // If the service connects later, the values still come from the recorder held at
        // construction.
        _bitDepth.value = recorder.getBitDepth()
        _sampleRate.value = recorder.getSampleRate()
        _channels.value = recorder.getChannels()
        _lowCutEnabled.value = recorder.isLowCutFilterEnabled()
        _limiterEnabled.value = recorder.isSoftwareLimiterEnabled()
        _autoGainEnabled.value = recorder.isAutoGainControlEnabled()
        _audioSource.value = recorder.getAudioSource()
        
        updateRemainingTime()
        
        viewModelScope.launch {
            // This rebuilds the spectrogram config whenever any of the five flags changes. The
            // sample rate is read from recorder at that moment, so a sample-rate change alone does
            // not rebuild it. The empty collect only drives the transform.
            combine(
                _batterySaverMode,
                _ultraHighDetailWaveform,
                _highDetailWaveform,
                _ultraHighDetailSpectrogram,
                _highDetailSpectrogram
            ) { batterySaver, ultraHighWave, highWave, ultraHighSpec, highSpec ->
                val config = SpectrogramConfig(
                    sampleRate = recorder.getSampleRate(),
                    fftSize = when {
                        // Battery saver is checked first, so it overrides both detail flags. Ultra
                        // is checked before high, so ultra wins when both are set. At 48000 Hz,
                        // each bin spans 48000/4096 ≈ 11.7 Hz at 4096 points and ≈ 187.5 Hz at 256
                        // points.
                        batterySaver -> 256 
                        ultraHighSpec -> 4096
                        highSpec -> 2048
                        else -> 512
                    },
                    hopSize = when {
                        // Hop size follows the waveform flags, while FFT size and output height
                        // follow the spectrogram flags. At 48000 Hz, a hop of 1024 gives ≈ 46.9
                        // frames per second and a hop of 256 gives 187.5.
                        batterySaver -> 1024
                        ultraHighWave -> 256
                        highWave -> 512
                        else -> 1024
                    },
                    minHz = 20f,
                    maxHz = 20000f,
                    window = WindowFn.HANN,
                    outputHeight = when {
                        batterySaver -> 32
                        ultraHighSpec -> 160
                        highSpec -> 128
                        else -> 96
                    }
                )
                // recorder is read at each emission, so after the service swaps it in, the next
                // change reaches the new instance.
                recorder.updateSpectrogramConfig(config)
            }.collect { }
        }
        
        viewModelScope.launch {
            // This collector lives as long as viewModelScope, so settingsUiState always has a
            // subscriber and the 5-second WhileSubscribed timeout never stops it. Its first value
            // is the SettingsUiState() default, so the recorder briefly gets default settings
            // before the stored ones arrive.
            settingsUiState.collect { s ->
                recorder.apply {
                    setAutoGainControlEnabled(s.autoGainEnabled)
                    setSoftwareLimiterEnabled(s.limiterEnabled)
                    setLowCutFilterEnabled(s.lowCutEnabled)
                    setGainDb(s.gainDb)
                    setNoiseReductionEnabled(s.noiseReductionEnabled)
                    setAudioSource(s.audioSource)
                    // valueOf throws IllegalArgumentException for a stored string that names no
                    // NoiseReductionMode constant, and the exception ends this collector.
                    setNoiseReductionMode(
                        com.pelvevio.soumari.recorder.NoiseReductionMode.valueOf(s.noiseReductionMode)
                    )
                    setWindReductionEnabled(s.windReduction)
                    setHumRemovalEnabled(s.humRemoval)
                    setDeClickEnabled(s.deClick)
                    setSkipSilenceEnabled(s.skipSilence)
                }
            }
        }
    }

    // Re-filters the recordings whenever the search query or the selected category changes
    @OptIn(ExperimentalCoroutinesApi::class)
    val recordings: Flow<List<Recording>> = combine(_searchQuery, _selectedCategory) { query, category ->
        query to category
    }.flatMapLatest { (query, category) ->
        repository.getAllRecordings().map { list ->
            list.filter { recording ->
                (category == "All" || recording.category == category) &&
                    (query.isBlank() || recording.title.contains(query, ignoreCase = true))
            }
        }
    }

    /**
     * distinct() keeps the first-seen order of categories.
     */
    val categories: Flow<List<String>> = repository.getAllRecordings().map { list ->
        list.map { it.category }.distinct()
    }

    val allTranscriptions = repository.getAllTranscriptions()

    val bookmarks: Flow<List<Recording>> = repository.getAllRecordings().map { list ->
        list.filter { it.isBookmarked }
    }

}
