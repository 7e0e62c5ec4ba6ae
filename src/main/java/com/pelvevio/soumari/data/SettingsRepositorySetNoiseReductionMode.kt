package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Set the noise reduction mode. */
internal fun MutablePreferences.setNoiseReductionMode(mode: String) { this[SettingsRepository.NOISE_REDUCTION_MODE] = mode }
