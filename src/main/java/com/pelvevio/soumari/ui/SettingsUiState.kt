/*
 * Bundles recording, playback, display, network, biometric and theme settings into one immutable
 * value, with a default for every field, so a no-argument instance already holds a complete
 * configuration.
 */
package com.pelvevio.soumari.ui

/**
 * As a data class, a setting changes through copy(), which returns a new instance and leaves the
 * old one as it was. Paired flags such as highDetailWaveform and ultraHighDetailWaveform are
 * separate fields, and nothing here stops both from being true.
 */
data class SettingsUiState(
    val highPrecisionSeeking: Boolean = true,
    val normalizePlayback: Boolean = false,
    val extremeNormalizePlayback: Boolean = false,
    val highDetailWaveform: Boolean = false,
    val ultraHighDetailWaveform: Boolean = false,
    val highDetailSpectrogram: Boolean = false,
    val ultraHighDetailSpectrogram: Boolean = false,
    val recordingSampleRate: Int = 48000,
    val recordingBitDepth: Int = 16,
    val recordingChannels: Int = 1,
    val lowCutFilter: Boolean = false,
    val softwareLimiter: Boolean = true,
    val autoGainControl: Boolean = true,
    val audioSource: Int = 7,
    val noiseReductionMode: String = "System",
    val noiseReductionEnabled: Boolean = true,
    val gainDb: Float = 0f,
    val transcriptionMode: String = "Auto",
    val networkAccessAllowed: Boolean = false,
    val confirmStopRecording: Boolean = true,
    val batterySaverMode: Boolean = false,
    val showWaveform: Boolean = true,
    val showSpectrogram: Boolean = true,
    val uiRefreshRate: Int = 0,
    val levelMeterHeight: Int = 175,
    val windReduction: Boolean = false,
    val humRemoval: Boolean = false,
    val deClick: Boolean = false,
    val skipSilence: Boolean = false,
    val themeType: String = "MIDNIGHT_CYAN",
    val biometricEnabled: Boolean = false
)
