/*
 * Returns a suspend block that stores the biometric flag in mutable preferences and leaves other
 * keys untouched.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetBiometricEnabled(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.BIOMETRIC_ENABLED] = enabled
}
