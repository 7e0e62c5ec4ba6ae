/*
 * Stores the theme string as given, without checking it against any set of names.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun applyThemeType(preferences: MutablePreferences, theme: String) {
    preferences[SettingsRepository.THEME_TYPE] = theme
}
