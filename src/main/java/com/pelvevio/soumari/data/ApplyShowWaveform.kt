/*
 * Writes the waveform visibility flag into the given mutable preferences, replacing any earlier
 * value.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun applyShowWaveform(preferences: MutablePreferences, enabled: Boolean) {
    preferences[SettingsRepository.SHOW_WAVEFORM] = enabled
}
