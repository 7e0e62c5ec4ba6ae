package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Set the recording sample rate. */
internal fun MutablePreferences.setRecordingSampleRate(sampleRate: Int) { this[SettingsRepository.RECORDING_SAMPLE_RATE] = sampleRate }
