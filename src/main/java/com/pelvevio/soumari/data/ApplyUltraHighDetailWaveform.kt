/*
 * Writes the ultra-high-detail waveform flag into the mutable preferences.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun applyUltraHighDetailWaveform(preferences: MutablePreferences, enabled: Boolean) {
    preferences[SettingsRepository.ULTRA_HIGH_DETAIL_WAVEFORM] = enabled
    // Enabling ultra also turns high detail on, while disabling it leaves the high-detail flag as
    // it was.
    if (enabled) {
        preferences[SettingsRepository.HIGH_DETAIL_WAVEFORM] = true
    }
}
