package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Enable or disable loudness normalization for playback. When turning off, also disables extreme normalization. */
internal fun MutablePreferences.setNormalizePlayback(enabled: Boolean) {
    this[SettingsRepository.NORMALIZE_PLAYBACK] = enabled
    // Turning normalization back on leaves extreme mode as stored; it is never re-enabled here.
    if (!enabled) this[SettingsRepository.EXTREME_NORMALIZE_PLAYBACK] = false
}
