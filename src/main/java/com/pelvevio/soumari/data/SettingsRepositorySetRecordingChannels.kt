package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Set the recording channel count. */
internal fun MutablePreferences.setRecordingChannels(channels: Int) { this[SettingsRepository.RECORDING_CHANNELS] = channels }
