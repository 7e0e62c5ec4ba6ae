package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Enable or disable the hum removal filter. */
internal fun MutablePreferences.setHumRemoval(enabled: Boolean) { this[SettingsRepository.HUM_REMOVAL] = enabled }
