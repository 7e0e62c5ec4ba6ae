/*
 * Returns a suspend block that stores the auto gain control flag in the given mutable preferences.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetAutoGainControl(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.AUTO_GAIN_CONTROL] = enabled
}
