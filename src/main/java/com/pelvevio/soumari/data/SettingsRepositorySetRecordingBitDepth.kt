package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Set the recording bit depth. */
internal fun MutablePreferences.setRecordingBitDepth(bitDepth: Int) { this[SettingsRepository.RECORDING_BIT_DEPTH] = bitDepth }
