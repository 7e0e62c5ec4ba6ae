package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Show or hide the spectrogram. */
internal fun MutablePreferences.setShowSpectrogram(enabled: Boolean) { this[SettingsRepository.SHOW_SPECTROGRAM] = enabled }
