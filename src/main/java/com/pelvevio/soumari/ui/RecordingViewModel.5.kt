package com.pelvevio.soumari.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.data.SettingsDataSource
import com.pelvevio.soumari.recorder.AudioRecorder
import com.pelvevio.soumari.recorder.RecordingService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.pow

class RecordingViewModel(private val application: Application) : ViewModel() {

    private var recorder = AudioRecorder(application)
    private val settingsRepository = SettingsDataSource(application)

    private val _lowCutEnabled = MutableStateFlow(true)

    private val _limiterEnabled = MutableStateFlow(true)

    private val _autoGainEnabled = MutableStateFlow(true)

    private val _audioSource = MutableStateFlow(0)

    private val _windReductionEnabled = MutableStateFlow(false)

    private val _humRemovalEnabled = MutableStateFlow(false)

    private val _deClickEnabled = MutableStateFlow(true)
    fun toggleLowCut() {
        // The recorder and the flag change at once, while the stored setting is written
        // asynchronously.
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
     * Set only by serviceConnection, and null until the service connects.
     */
    private var recordingService: RecordingService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The as? cast yields null for any other binder type, which leaves recordingService
            // null instead of throwing.
            val binder = service as? RecordingService.RecordingBinder
            recordingService = binder?.getService()
            if (recordingService != null) {
                // Sync recorder state so UI reflects already-recording session
                _recordingState.update {
                    it.copy(
                        isRecording = recordingService!!.isRecording,
                        isPaused = recordingService!!.isPaused
                    )
                }
                // Elapsed time is copied only for an active session, so the counter resumes from
                // the service's value rather than zero.
                if (recordingService!!.isRecording) {
                    _elapsedDuration.value = recordingService!!.recorderElapsedDuration
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is cleared; _recordingState keeps the flags last synced from the
            // service.
            recordingService = null
        }
    }

    private fun bindRecordingService() {
        val intent = Intent(application, RecordingService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not already running.
        application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun applyCurrentSettingsToRecorder() {
        val settings = settingsUiState.value
        
        // Apply gain from dB to linear
        val linearGain = 10.0.pow((settings.gainDb / 20.0f).toDouble()).toFloat()
        // Converts decibels to a linear factor, 10^(gainDb/20): 0 dB gives 1.0, 6 dB about 2.0,
        // and -20 dB gives 0.1.
        recorder.setGain(linearGain)
        
        // Apply noise reduction settings
        recorder.setNoiseReduction(settings.noiseReductionEnabled)
        recorder.setNoiseReductionMode(settings.noiseReductionMode)
        recorder.setWindReduction(settings.windReduction)
        recorder.setHumRemoval(settings.humRemoval)
        recorder.setDeClick(settings.deClick)

        // Apply recording quality settings
        recorder.setSampleRate(settings.recordingSampleRate)
        recorder.setBitDepth(settings.recordingBitDepth)
        recorder.setChannels(settings.recordingChannels)

        // Apply audio settings
        recorder.setAudioSource(settings.audioSource)
        recorder.setAutoGainControl(settings.autoGainControl)
        recorder.setLowCutFilter(settings.lowCutFilter)
        recorder.setSoftwareLimiter(settings.softwareLimiter)
    }

    /**
     * Update audio source. Returns false if updating during recording.
     */
    fun updateAudioSource(source: Int): Boolean {
        // The audio source is locked while recording, so a request then is neither persisted nor
        // applied to the recorder.
        if (recordingState.value.isRecording) return false
        viewModelScope.launch {
            settingsRepository.setAudioSource(source)
        }
        recorder.setAudioSource(source)
        _audioSource.value = source
        return true
    }

    /**
     * Toggle wind reduction.
     */
    fun toggleWindReduction() {
        // Only the stored setting and the flag change here; the recorder is not updated.
        val newState = !_windReductionEnabled.value
        viewModelScope.launch { settingsRepository.setWindReduction(newState) }
        _windReductionEnabled.value = newState
    }

    /**
     * Toggle hum removal.
     */
    fun toggleHumRemoval() {
        val newState = !_humRemovalEnabled.value
        viewModelScope.launch { settingsRepository.setHumRemoval(newState) }
        _humRemovalEnabled.value = newState
    }

    /**
     * Toggle de-click.
     */
    fun toggleDeClick() {
        val newState = !_deClickEnabled.value
        viewModelScope.launch { settingsRepository.setDeClick(newState) }
        _deClickEnabled.value = newState
    }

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

}
