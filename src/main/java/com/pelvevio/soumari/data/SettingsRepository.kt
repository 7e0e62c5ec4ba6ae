/*
 * Stores user settings in one Preferences DataStore file and exposes each setting as a Flow mapped
 * from the store's single data stream, using a fixed default whenever the key is absent. Writes go
 * through DataStore.edit, which applies a transform to the current preferences and persists the
 * result as one atomic update; every flow built on the stream then sees the new snapshot. The
 * companion object holds the keys, the allowed value sets and the recording defaults, and
 * BitDepthCollector reads some of them too. Only the three recording setters check input in this
 * class, and bit depth is the only setting also checked on read, through BitDepthFlow.
 */
package com.pelvevio.soumari.data

import android.content.Context
import android.media.MediaRecorder
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every Context yields the same DataStore for the "settings" file;
 * DataStore does not allow two active instances on one file in a process.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Holds no state beyond context: every value lives in the shared DataStore, so two repositories
 * built from any Context read and write the same settings.
 */
class SettingsRepository(private val context: Context) : SettingsDataSource {
    override val highPrecisionSeeking: Flow<Boolean> = HighPrecisionSeekingFlow(context.settingsDataStore.data)

    override suspend fun setHighPrecisionSeeking(enabled: Boolean) {
        // The helper's result is the transform that edit runs on a mutable copy of the current
        // preferences; if the transform throws, nothing is persisted.
        context.settingsDataStore.edit(settingsRepositorySetHighPrecisionSeeking(enabled))
    }

    // Like the other mapped flows, this emits on every write to the store, including writes to
    // unrelated keys, so a collector can receive the same value repeatedly.
    override val normalizePlayback: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[NORMALIZE_PLAYBACK] ?: false
        }

    override suspend fun setNormalizePlayback(enabled: Boolean) {
        context.settingsDataStore.edit { preferences ->
            preferences.setNormalizePlayback(enabled)
        }
    }

    /**
     * Turning this on also turns NORMALIZE_PLAYBACK on, and turning NORMALIZE_PLAYBACK off turns
     * this off.
     */
    override val extremeNormalizePlayback: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[EXTREME_NORMALIZE_PLAYBACK] ?: false
        }

    // Runs inside a single edit, so any related flag the helper changes is persisted in the same
    // snapshot as this one and no collector sees a half-applied change.
    override suspend fun setExtremeNormalizePlayback(enabled: Boolean) {
        context.settingsDataStore.edit(settingsRepositorySetExtremeNormalizePlayback(enabled))
    }

    override val highDetailWaveform: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[HIGH_DETAIL_WAVEFORM] ?: false
        }

    override suspend fun setHighDetailWaveform(enabled: Boolean) {
        context.settingsDataStore.edit(settingsRepositorySetHighDetailWaveform(enabled))
    }

    /**
     * Turning this on also turns HIGH_DETAIL_WAVEFORM on, and turning HIGH_DETAIL_WAVEFORM off
     * turns this off. The same holds for the two spectrogram flags.
     */
    override val ultraHighDetailWaveform: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[ULTRA_HIGH_DETAIL_WAVEFORM] ?: false
        }

    // Same single-edit pattern as setExtremeNormalizePlayback: the whole lambda body is one
    // transaction.
    override suspend fun setUltraHighDetailWaveform(enabled: Boolean) {
        context.settingsDataStore.edit { preferences ->
            applyUltraHighDetailWaveform(preferences, enabled)
        }
    }

    override val highDetailSpectrogram: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[HIGH_DETAIL_SPECTROGRAM] ?: false
        }

    override suspend fun setHighDetailSpectrogram(enabled: Boolean) {
        context.settingsDataStore.edit(settingsRepositorySetHighDetailSpectrogram(enabled))
    }

    override val ultraHighDetailSpectrogram: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[ULTRA_HIGH_DETAIL_SPECTROGRAM] ?: false
        }

    override suspend fun setUltraHighDetailSpectrogram(enabled: Boolean) {
        context.settingsDataStore.edit { preferences ->
            applyUltraHighDetailSpectrogram(preferences, enabled)
        }
    }

    // A stored value outside SUPPORTED_SAMPLE_RATES is emitted as is; only an absent key becomes
    // DEFAULT_SAMPLE_RATE (48_000).
    override val recordingSampleRate: Flow<Int> = context.settingsDataStore.data
        .map { preferences ->
            preferences[RECORDING_SAMPLE_RATE] ?: DEFAULT_SAMPLE_RATE
        }

    override suspend fun setRecordingSampleRate(sampleRate: Int) {
        // Unsupported rates are dropped silently: setRecordingSampleRate(22_050) returns without
        // writing, so collectors keep seeing the previous rate, or 48_000 if none was stored.
        if (sampleRate !in SUPPORTED_SAMPLE_RATES) return
        context.settingsDataStore.edit { preferences ->
            preferences.setRecordingSampleRate(sampleRate)
        }
    }

    // Unlike sample rate and channels, bit depth is filtered on read: a stored 32 emits 16, and a
    // stored 24 emits 24.
    override val recordingBitDepth: Flow<Int> = BitDepthFlow(context.settingsDataStore.data)

    override suspend fun setRecordingBitDepth(bitDepth: Int) {
        // This guard matches the read-side filter, so any depth rejected here would also be
        // replaced by the default if it were somehow stored.
        if (bitDepth !in SUPPORTED_BIT_DEPTHS) return
        context.settingsDataStore.edit { preferences ->
            preferences.setRecordingBitDepth(bitDepth)
        }
    }

    // Channel count defaults to mono (1) when unset and, like sample rate, is not checked against
    // SUPPORTED_CHANNELS on read.
    override val recordingChannels: Flow<Int> = context.settingsDataStore.data
        .map { preferences ->
            preferences[RECORDING_CHANNELS] ?: DEFAULT_CHANNELS
        }

    override suspend fun setRecordingChannels(channels: Int) {
        // setRecordingChannels(6) is ignored without error; only 1 or 2 pass this check.
        if (channels !in SUPPORTED_CHANNELS) return
        context.settingsDataStore.edit { preferences ->
            preferences.setRecordingChannels(channels)
        }
    }

    override val lowCutFilter: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[LOW_CUT_FILTER] ?: false
        }

    override suspend fun setLowCutFilter(enabled: Boolean) {
        context.settingsDataStore.edit { preferences ->
            preferences.setLowCutFilter(enabled)
        }
    }

    // Defaults to true, so a store where this key was never written reads as enabled.
    override val softwareLimiter: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[SOFTWARE_LIMITER] ?: true
        }

    override suspend fun setSoftwareLimiter(enabled: Boolean) {
        // Same one-edit pattern; applySoftwareLimiter receives the mutable preferences directly
        // instead of returning a transform.
        context.settingsDataStore.edit { preferences ->
            applySoftwareLimiter(preferences, enabled)
        }
    }

    // Also defaults to true; noiseReductionEnabled, confirmStopRecording, showWaveform and
    // showSpectrogram share this default, while the other Boolean flags mapped in this class
    // default to false.
    override val autoGainControl: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences ->
            preferences[AUTO_GAIN_CONTROL] ?: true
        }

    override suspend fun setAutoGainControl(enabled: Boolean) {
        context.settingsDataStore.edit(settingsRepositorySetAutoGainControl(enabled))
    }

    /**
     * The default is the platform's voice communication source. The stored int is passed through
     * unchanged.
     */
    override val audioSource: Flow<Int> = context.settingsDataStore.data
        .map { it[AUDIO_SOURCE] ?: MediaRecorder.AudioSource.VOICE_COMMUNICATION }

    override suspend fun setAudioSource(source: Int) {
        // This method passes source straight to the helper with no range check.
        context.settingsDataStore.edit(settingsRepositorySetAudioSource(source))
    }

    /**
     * Modes are free-form strings. A value the consumer does not recognise is stored and emitted
     * just like "System".
     */
    override val noiseReductionMode: Flow<String> = context.settingsDataStore.data
        .map { it[NOISE_REDUCTION_MODE] ?: "System" }

    override suspend fun setNoiseReductionMode(mode: String) {
        context.settingsDataStore.edit { it.setNoiseReductionMode(mode) }
    }

    override val noiseReductionEnabled: Flow<Boolean> = context.settingsDataStore.data
        .map { it[NOISE_REDUCTION_ENABLED] ?: true }

    override suspend fun setNoiseReductionEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it.setNoiseReductionEnabled(enabled) }
    }

    // Gain defaults to 0 dB; this method does no range check before the helper, and any stored
    // float is emitted unchanged.
    override val gainDb: Flow<Float> = context.settingsDataStore.data
        .map { it[GAIN_DB] ?: 0f }

    override suspend fun setGainDb(db: Float) {
        context.settingsDataStore.edit(settingsRepositorySetGainDb(db))
    }

    // Defaults to "Auto"; as with the other string settings, an unrecognised stored mode is
    // emitted as is.
    override val transcriptionMode: Flow<String> = context.settingsDataStore.data
        .map { it[TRANSCRIPTION_MODE] ?: "Auto" }

    override suspend fun setTranscriptionMode(mode: String) {
        context.settingsDataStore.edit { applyTranscriptionMode(it, mode) }
    }

    override val networkAccessAllowed: Flow<Boolean> = context.settingsDataStore.data
        .map { it[NETWORK_ACCESS_ALLOWED] ?: false }

    override suspend fun setNetworkAccessAllowed(enabled: Boolean) {
        context.settingsDataStore.edit { it.setNetworkAccessAllowed(enabled) }
    }

    override val confirmStopRecording: Flow<Boolean> = context.settingsDataStore.data
        .map { it[CONFIRM_STOP_RECORDING] ?: true }

    override suspend fun setConfirmStopRecording(enabled: Boolean) {
        context.settingsDataStore.edit(settingsRepositorySetConfirmStopRecording(enabled))
    }

    override val batterySaverMode: Flow<Boolean> = context.settingsDataStore.data
        .map { it[BATTERY_SAVER_MODE] ?: false }

    override suspend fun setBatterySaverMode(enabled: Boolean) {
        context.settingsDataStore.edit(settingsRepositorySetBatterySaverMode(enabled))
    }

    override val showWaveform: Flow<Boolean> = context.settingsDataStore.data
        .map { it[SHOW_WAVEFORM] ?: true }

    override suspend fun setShowWaveform(enabled: Boolean) {
        context.settingsDataStore.edit { applyShowWaveform(it, enabled) }
    }

    override val showSpectrogram: Flow<Boolean> = context.settingsDataStore.data
        .map { it[SHOW_SPECTROGRAM] ?: true }

    override suspend fun setShowSpectrogram(enabled: Boolean) {
        context.settingsDataStore.edit { it.setShowSpectrogram(enabled) }
    }

    /**
     * The rate defaults to 0 when unset. Zero or negative values are not rejected by the setter
     * below.
     */
    override val uiRefreshRate: Flow<Int> = context.settingsDataStore.data
        .map { it[UI_REFRESH_RATE] ?: 0 }

    override suspend fun setUiRefreshRate(fps: Int) {
        context.settingsDataStore.edit { applyUiRefreshRate(it, fps) }
    }

    /**
     * The height defaults to 175 when unset, and the setter accepts any int.
     */
    override val levelMeterHeight: Flow<Int> = context.settingsDataStore.data
        .map { it[LEVEL_METER_HEIGHT] ?: 175 }

    override suspend fun setLevelMeterHeight(height: Int) {
        context.settingsDataStore.edit { it.setLevelMeterHeight(height) }
    }

    override val windReduction: Flow<Boolean> = context.settingsDataStore.data
        .map { it[WIND_REDUCTION] ?: false }

    override suspend fun setWindReduction(enabled: Boolean) {
        context.settingsDataStore.edit { applyWindReduction(it, enabled) }
    }

    override val humRemoval: Flow<Boolean> = context.settingsDataStore.data
        .map { it[HUM_REMOVAL] ?: false }

    override suspend fun setHumRemoval(enabled: Boolean) {
        context.settingsDataStore.edit { it.setHumRemoval(enabled) }
    }

    override val deClick: Flow<Boolean> = context.settingsDataStore.data
        .map { it[DE_CLICK] ?: false }

    override suspend fun setDeClick(enabled: Boolean) {
        context.settingsDataStore.edit(settingsRepositorySetDeClick(enabled))
    }

    override val skipSilence: Flow<Boolean> = context.settingsDataStore.data
        .map { it[SKIP_SILENCE] ?: false }

    override suspend fun setSkipSilence(enabled: Boolean) {
        context.settingsDataStore.edit { applySkipSilence(it, enabled) }
    }

    // The theme is stored as a free string; "MIDNIGHT_CYAN" is used only when the key is absent,
    // not when the stored name is unknown.
    override val themeType: Flow<String> = context.settingsDataStore.data
        .map { it[THEME_TYPE] ?: "MIDNIGHT_CYAN" }

    override suspend fun setThemeType(theme: String) {
        context.settingsDataStore.edit { applyThemeType(it, theme) }
    }

    override val biometricEnabled: Flow<Boolean> = context.settingsDataStore.data
        .map { it[BIOMETRIC_ENABLED] ?: false }

    override suspend fun setBiometricEnabled(enabled: Boolean) {
        context.settingsDataStore.edit(settingsRepositorySetBiometricEnabled(enabled))
    }

    // Key names are the on-disk identifiers: renaming a string leaves the old value orphaned in
    // the file, and the matching flow falls back to its default.
    companion object {
        val HIGH_PRECISION_SEEKING = booleanPreferencesKey("high_precision_seeking")
        val NORMALIZE_PLAYBACK = booleanPreferencesKey("normalize_playback")
        val EXTREME_NORMALIZE_PLAYBACK = booleanPreferencesKey("extreme_normalize_playback")
        val HIGH_DETAIL_WAVEFORM = booleanPreferencesKey("high_detail_waveform")
        val ULTRA_HIGH_DETAIL_WAVEFORM = booleanPreferencesKey("ultra_high_detail_waveform")
        val HIGH_DETAIL_SPECTROGRAM = booleanPreferencesKey("high_detail_spectrogram")
        val ULTRA_HIGH_DETAIL_SPECTROGRAM = booleanPreferencesKey("ultra_high_detail_spectrogram")
        /**
         * The three recording keys are Int keys, and values reach them through the setters only
         * after passing the matching SUPPORTED_* set.
         */
        val RECORDING_SAMPLE_RATE = intPreferencesKey("recording_sample_rate")
        val RECORDING_BIT_DEPTH = intPreferencesKey("recording_bit_depth")
        val RECORDING_CHANNELS = intPreferencesKey("recording_channels")
        val LOW_CUT_FILTER = booleanPreferencesKey("low_cut_filter")
        val SOFTWARE_LIMITER = booleanPreferencesKey("software_limiter")
        val AUTO_GAIN_CONTROL = booleanPreferencesKey("auto_gain_control")
        val AUDIO_SOURCE = intPreferencesKey("audio_source")
        val NOISE_REDUCTION_MODE = stringPreferencesKey("noise_reduction_mode")
        val NOISE_REDUCTION_ENABLED = booleanPreferencesKey("noise_reduction_enabled")
        val GAIN_DB = floatPreferencesKey("gain_db")
        val TRANSCRIPTION_MODE = stringPreferencesKey("transcription_mode")
        val NETWORK_ACCESS_ALLOWED = booleanPreferencesKey("network_access_allowed")
        val CONFIRM_STOP_RECORDING = booleanPreferencesKey("confirm_stop_recording")
        val BATTERY_SAVER_MODE = booleanPreferencesKey("battery_saver_mode")
        val SHOW_WAVEFORM = booleanPreferencesKey("show_waveform")
        val SHOW_SPECTROGRAM = booleanPreferencesKey("show_spectrogram")
        val UI_REFRESH_RATE = intPreferencesKey("ui_refresh_rate")
        val LEVEL_METER_HEIGHT = intPreferencesKey("level_meter_height")
        val WIND_REDUCTION = booleanPreferencesKey("wind_reduction")
        val HUM_REMOVAL = booleanPreferencesKey("hum_removal")
        val DE_CLICK = booleanPreferencesKey("de_click")
        val SKIP_SILENCE = booleanPreferencesKey("skip_silence")
        val THEME_TYPE = stringPreferencesKey("theme_type")
        val BIOMETRIC_ENABLED = booleanPreferencesKey("biometric_enabled")
        /**
         * These sets gate the three recording setters only. Adding a value here makes it writable.
         * Removing one does not clear a value already stored, because reads (bit depth aside) skip
         * this check.
         */
        val SUPPORTED_SAMPLE_RATES = setOf(48_000, 44_100)
        /**
         * BitDepthCollector checks this set on every read: removing 24 here would make an already
         * stored 24 read back as DEFAULT_BIT_DEPTH, 16.
         */
        val SUPPORTED_BIT_DEPTHS = setOf(16, 24)
        val SUPPORTED_CHANNELS = setOf(1, 2)

        /**
         * Emitted by recordingSampleRate when the key is absent; it belongs to
         * SUPPORTED_SAMPLE_RATES, so the default would also pass the setter's check.
         */
        @Suppress("unused")
        const val DEFAULT_SAMPLE_RATE = 48_000

        /**
         * Fallback for both an absent key and a stored depth outside SUPPORTED_BIT_DEPTHS, applied
         * in BitDepthCollector.
         */
        @Suppress("unused")
        const val DEFAULT_BIT_DEPTH = 16

        /**
         * Mono default that recordingChannels emits when the key is absent.
         */
        @Suppress("unused")
        const val DEFAULT_CHANNELS = 1
    }
}
