/*
 * Returns a suspend block that writes the HIGH_PRECISION_SEEKING flag into the mutable preferences
 * it receives.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetHighPrecisionSeeking(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.HIGH_PRECISION_SEEKING] = enabled
}
