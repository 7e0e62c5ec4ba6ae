package com.pelvevio.soumari.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.data.SettingsDataSource
import com.pelvevio.soumari.recorder.AudioRecorder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.pow

// Setters that push recording settings to the settings store and the recorder.
class RecordingViewModel(
    private val recorder: AudioRecorder,
    private val settingsRepository: SettingsDataSource
) : ViewModel() {

    private val _gainDb = MutableStateFlow(0f)
    private val _noiseReductionEnabled = MutableStateFlow(false)
    private val _noiseReductionMode = MutableStateFlow("STANDARD")

    private val recordingState = recorder.recordingState

    /**
     * Seeded from the recorder once, at construction.
     */
    private val _bitDepth = MutableStateFlow(recorder.getBitDepth())
    private val _sampleRate = MutableStateFlow(recorder.getSampleRate())
    private val _channels = MutableStateFlow(recorder.getChannels())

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

    fun updateGain(db: Float) {
        viewModelScope.launch { settingsRepository.setGainDb(db) }
        _gainDb.value = db
        // Converts amplitude dB to a linear factor as 10^(dB/20); 0 dB gives 1.0, +6 dB about 2.0,
        // and -6 dB about 0.5.
        val linear = 10.0.pow((db / 20.0f).toDouble()).toFloat() // dB to Linear conversion
        recorder.setGain(linear)
    }



    fun toggleNoiseReduction() {
        // Computed once so the store, the state and the recorder all get the same value.
        val newValue = !_noiseReductionEnabled.value
        viewModelScope.launch { settingsRepository.setNoiseReductionEnabled(newValue) }
        _noiseReductionEnabled.value = newValue
        recorder.setNoiseReduction(newValue)
    }

    fun updateNoiseReductionMode(mode: String) {
        viewModelScope.launch { settingsRepository.setNoiseReductionMode(mode) }
        recorder.setNoiseReductionMode(mode)
        _noiseReductionMode.value = mode
    }

    fun updateRecordingSampleRate(sampleRate: Int): Boolean {
        // Format changes are refused during recording; false means nothing was stored or applied.
        if (recordingState.value.isRecording()) return false
        // Only 48000 and 44100 Hz are accepted.
        if (sampleRate != 48000 && sampleRate != 44100) return false
        
        // The store write runs in the background; the recorder is updated at once without waiting
        // for it.
        viewModelScope.launch { settingsRepository.setRecordingSampleRate(sampleRate) }
        recorder.setSampleRate(sampleRate)
        // Reads the rate back from the recorder, so the state shows what the recorder holds rather
        // than the requested value.
        _sampleRate.value = recorder.getSampleRate() // Sync with actual recorder state
        
        updateRemainingTime()
        return true
    }

    fun updateRecordingBitDepth(bitDepth: Int): Boolean {
        if (recordingState.value.isRecording()) return false
        if (bitDepth != 16 && bitDepth != 24) return false
        
        viewModelScope.launch { settingsRepository.setRecordingBitDepth(bitDepth) }
        recorder.setBitDepth(bitDepth)
        _bitDepth.value = recorder.getBitDepth()
        
        updateRemainingTime()
        return true
    }

    fun updateRecordingChannels(channels: Int): Boolean {
        if (recordingState.value.isRecording()) return false
        if (channels != 1 && channels != 2) return false
        
        viewModelScope.launch { settingsRepository.setRecordingChannels(channels) }
        recorder.setChannels(channels)
        _channels.value = recorder.getChannels()
        
        updateRemainingTime()
        return true
    }

}
