/*
 * Stores the UI refresh rate in frames per second as given, with no range check.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun applyUiRefreshRate(preferences: MutablePreferences, fps: Int) {
    preferences[SettingsRepository.UI_REFRESH_RATE] = fps
}
