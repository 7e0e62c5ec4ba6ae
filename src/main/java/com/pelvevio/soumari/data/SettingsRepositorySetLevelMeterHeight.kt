package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Set the level meter height level. */
internal fun MutablePreferences.setLevelMeterHeight(height: Int) { this[SettingsRepository.LEVEL_METER_HEIGHT] = height }
