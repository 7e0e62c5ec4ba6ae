package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Enable or disable noise reduction. */
internal fun MutablePreferences.setNoiseReductionEnabled(enabled: Boolean) { this[SettingsRepository.NOISE_REDUCTION_ENABLED] = enabled }
