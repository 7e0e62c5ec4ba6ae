/*
 * Returns a suspend block that writes the CONFIRM_STOP_RECORDING flag into the mutable preferences
 * it receives.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetConfirmStopRecording(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.CONFIRM_STOP_RECORDING] = enabled
}
