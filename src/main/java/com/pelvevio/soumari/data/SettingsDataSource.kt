/*
 * Declares a settings store in which each of the 31 preferences appears twice: as a Flow property
 * to observe and as a suspend setter taking the same value type. Readers collect the flows, and
 * writers must call the setters from a coroutine. The interface holds no defaults and no
 * validation. Ranges such as sample rate, bit depth, channel count, frame rate, gain or meter
 * height are left to implementations and callers.
 */
package com.pelvevio.soumari.data

import kotlinx.coroutines.flow.Flow

interface SettingsDataSource {
    val themeType: Flow<String>
    val recordingSampleRate: Flow<Int>
    val recordingBitDepth: Flow<Int>
    val recordingChannels: Flow<Int>
    val transcriptionMode: Flow<String>
    val batterySaverMode: Flow<Boolean>
    val audioSource: Flow<Int>
    val humRemoval: Flow<Boolean>
    /**
     * Gain is a Float in decibels with no bound here, so zero, negative and large values all reach
     * collectors unchanged.
     */
    val gainDb: Flow<Float>
    val lowCutFilter: Flow<Boolean>
    val biometricEnabled: Flow<Boolean>
    val skipSilence: Flow<Boolean>
    val normalizePlayback: Flow<Boolean>
    /**
     * This flag is independent of normalizePlayback, so both can be true at once and consumers
     * must decide which one wins.
     */
    val extremeNormalizePlayback: Flow<Boolean>
    val uiRefreshRate: Flow<Int>
    val highPrecisionSeeking: Flow<Boolean>
    val noiseReductionEnabled: Flow<Boolean>
    /**
     * The mode is a plain String kept apart from noiseReductionEnabled, so readers must handle
     * values they do not recognise.
     */
    val noiseReductionMode: Flow<String>
    val softwareLimiter: Flow<Boolean>
    val deClick: Flow<Boolean>
    val showWaveform: Flow<Boolean>
    val showSpectrogram: Flow<Boolean>
    val highDetailWaveform: Flow<Boolean>
    val highDetailSpectrogram: Flow<Boolean>
    val ultraHighDetailWaveform: Flow<Boolean>
    val ultraHighDetailSpectrogram: Flow<Boolean>
    val confirmStopRecording: Flow<Boolean>
    val autoGainControl: Flow<Boolean>
    val windReduction: Flow<Boolean>
    val networkAccessAllowed: Flow<Boolean>
    val levelMeterHeight: Flow<Int>

    /**
     * The setters follow the same order as the flows above, one per property; uiRefreshRate's
     * setter names its value fps.
     */
    suspend fun setThemeType(theme: String)
    suspend fun setRecordingSampleRate(sampleRate: Int)
    suspend fun setRecordingBitDepth(bitDepth: Int)
    suspend fun setRecordingChannels(channels: Int)
    suspend fun setTranscriptionMode(mode: String)
    suspend fun setBatterySaverMode(enabled: Boolean)
    suspend fun setAudioSource(source: Int)
    suspend fun setHumRemoval(enabled: Boolean)
    suspend fun setGainDb(db: Float)
    suspend fun setLowCutFilter(enabled: Boolean)
    suspend fun setBiometricEnabled(enabled: Boolean)
    suspend fun setSkipSilence(enabled: Boolean)
    suspend fun setNormalizePlayback(enabled: Boolean)
    suspend fun setExtremeNormalizePlayback(enabled: Boolean)
    suspend fun setUiRefreshRate(fps: Int)
    suspend fun setHighPrecisionSeeking(enabled: Boolean)
    suspend fun setNoiseReductionEnabled(enabled: Boolean)
    suspend fun setNoiseReductionMode(mode: String)
    suspend fun setSoftwareLimiter(enabled: Boolean)
    suspend fun setDeClick(enabled: Boolean)
    suspend fun setShowWaveform(enabled: Boolean)
    suspend fun setShowSpectrogram(enabled: Boolean)
    suspend fun setHighDetailWaveform(enabled: Boolean)
    suspend fun setHighDetailSpectrogram(enabled: Boolean)
    suspend fun setUltraHighDetailWaveform(enabled: Boolean)
    suspend fun setUltraHighDetailSpectrogram(enabled: Boolean)
    suspend fun setConfirmStopRecording(enabled: Boolean)
    suspend fun setAutoGainControl(enabled: Boolean)
    suspend fun setWindReduction(enabled: Boolean)
    suspend fun setNetworkAccessAllowed(enabled: Boolean)
    suspend fun setLevelMeterHeight(height: Int)
}
