/*
 * Returns a suspend block that stores the EXTREME_NORMALIZE_PLAYBACK flag in mutable preferences.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Passing true also sets NORMALIZE_PLAYBACK to true, while false leaves it as it was.
 */
internal fun settingsRepositorySetExtremeNormalizePlayback(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.EXTREME_NORMALIZE_PLAYBACK] = enabled
    if (enabled) preferences[SettingsRepository.NORMALIZE_PLAYBACK] = true
}
