package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Enable or disable the low-cut filter. */
internal fun MutablePreferences.setLowCutFilter(enabled: Boolean) { this[SettingsRepository.LOW_CUT_FILTER] = enabled }
