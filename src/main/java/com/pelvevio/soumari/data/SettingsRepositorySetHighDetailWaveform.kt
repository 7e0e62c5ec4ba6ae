/*
 * Returns a suspend block that stores the HIGH_DETAIL_WAVEFORM flag in mutable preferences.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetHighDetailWaveform(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.HIGH_DETAIL_WAVEFORM] = enabled
    if (!enabled) {
        // Turning high detail off also clears ULTRA_HIGH_DETAIL_WAVEFORM, and turning it on leaves
        // the ultra flag unchanged.
        preferences[SettingsRepository.ULTRA_HIGH_DETAIL_WAVEFORM] = false
    }
}
