/*
 * Returns a suspend block that writes the given audio source integer into the preferences it
 * receives.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetAudioSource(source: Int): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.AUDIO_SOURCE] = source
}
