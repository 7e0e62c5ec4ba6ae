/*
 * Stores the transcription mode string as given, with no validation before writing it.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun applyTranscriptionMode(preferences: MutablePreferences, mode: String) {
    preferences[SettingsRepository.TRANSCRIPTION_MODE] = mode
}
