/*
 * Returns a suspend block that writes the DE_CLICK flag into the mutable preferences it receives.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetDeClick(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.DE_CLICK] = enabled
}
