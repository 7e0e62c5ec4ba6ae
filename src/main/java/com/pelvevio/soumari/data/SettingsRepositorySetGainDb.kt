/*
 * Returns a suspend block that stores the given float unchanged under the GAIN_DB key.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun settingsRepositorySetGainDb(db: Float): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsRepository.GAIN_DB] = db
}
