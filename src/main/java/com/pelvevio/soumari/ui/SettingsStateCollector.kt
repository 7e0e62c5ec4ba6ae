/*
 * Mirrors each emitted settings snapshot into the view model's state holders and pushes the audio
 * settings into its recorder. Every emission runs the same steps in order. Playback and display
 * flags are copied first. The recording format is applied only when no recording is in progress.
 * Then the processing options are set on the recorder and copied into state. Each emission
 * overwrites every mirrored field, so format fields can lag the settings until an emission arrives
 * while idle.
 */
package com.pelvevio.soumari.ui

import kotlin.math.pow

import kotlinx.coroutines.flow.FlowCollector

class SettingsStateCollector(private val viewModel: RecordingViewModel) : FlowCollector<SettingsUiState> {
    override suspend fun emit(value: SettingsUiState) {
        // Playback and display flags only touch view model state, so they update even during a
        // recording.
        viewModel._highPrecisionSeeking.value = value.highPrecisionSeeking
        viewModel._normalizePlayback.value = value.normalizePlayback
        viewModel._extremeNormalizePlayback.value = value.extremeNormalizePlayback
        viewModel._skipSilence.value = value.skipSilence
        
        viewModel._highDetailWaveform.value = value.highDetailWaveform
        viewModel._ultraHighDetailWaveform.value = value.ultraHighDetailWaveform
        viewModel._highDetailSpectrogram.value = value.highDetailSpectrogram
        viewModel._ultraHighDetailSpectrogram.value = value.ultraHighDetailSpectrogram

        viewModel._showWaveform.value = value.showWaveform
        viewModel._showSpectrogram.value = value.showSpectrogram
        
        // Sync technical settings to recorder ONLY if not recording
        if (!viewModel.recordingState.value.isRecording) {
            // While recording, the recorder's format and these mirrored fields keep their old
            // values until a later emission arrives while idle.
            viewModel.recorder.sampleRate = value.recordingSampleRate
            viewModel.recorder.bitDepth = value.recordingBitDepth
            viewModel.recorder.channels = value.recordingChannels
            viewModel.recorder.audioSource = value.audioSource
            
            // These are read back from the recorder rather than from value, so state shows what
            // the recorder holds after assignment.
            viewModel._sampleRate.value = viewModel.recorder.sampleRate
            viewModel._bitDepth.value = viewModel.recorder.bitDepth
            viewModel._channels.value = viewModel.recorder.channels
            viewModel._audioSource.value = viewModel.recorder.audioSource
            viewModel.updateRemainingTime()
        }
        
        // Processing options are applied on every emission, including while a recording is
        // running.
        viewModel.recorder.setLowCutFilter(value.lowCutFilter)
        viewModel.recorder.setSoftwareLimiter(value.softwareLimiter)
        viewModel.recorder.setAutoGainControl(value.autoGainControl)
        viewModel.recorder.setNoiseReduction(value.noiseReductionEnabled)
        viewModel.recorder.setNoiseReductionMode(value.noiseReductionMode)
        // Convert gain from dB to a linear factor
        viewModel.recorder.setGain(10.0.pow((value.gainDb / 20.0f).toDouble()).toFloat())
        viewModel.recorder.setWindReduction(value.windReduction)
        viewModel.recorder.setHumRemoval(value.humRemoval)
        viewModel.recorder.setDeClick(value.deClick)

        // Unlike the format fields, these copy the emitted values directly instead of reading them
        // back from the recorder.
        viewModel._noiseReductionEnabled.value = value.noiseReductionEnabled
        viewModel._noiseReductionMode.value = value.noiseReductionMode
        viewModel._gainDb.value = value.gainDb
        viewModel._lowCutEnabled.value = value.lowCutFilter
        viewModel._limiterEnabled.value = value.softwareLimiter
        viewModel._autoGainEnabled.value = value.autoGainControl
        viewModel._windReductionEnabled.value = value.windReduction
        viewModel._humRemovalEnabled.value = value.humRemoval
        viewModel._deClickEnabled.value = value.deClick
        viewModel._networkAccessAllowed.value = value.networkAccessAllowed
        viewModel._confirmStopRecording.value = value.confirmStopRecording
        viewModel._transcriptionMode.value = value.transcriptionMode
        viewModel._batterySaverMode.value = value.batterySaverMode
        viewModel._uiRefreshRate.value = value.uiRefreshRate
        viewModel._levelMeterHeight.value = value.levelMeterHeight
        viewModel._themeType.value = value.themeType
        viewModel._isBiometricEnabled.value = value.biometricEnabled
    }
}
