/*
 * Returns a suspend block that writes the battery saver flag into mutable preferences and changes
 * nothing else.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetBatterySaverMode(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.BATTERY_SAVER_MODE] = enabled
}
