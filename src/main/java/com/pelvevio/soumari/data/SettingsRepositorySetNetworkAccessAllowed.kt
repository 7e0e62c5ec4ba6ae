package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.MutablePreferences

/** Allow or disallow network access. */
internal fun MutablePreferences.setNetworkAccessAllowed(enabled: Boolean) { this[SettingsRepository.NETWORK_ACCESS_ALLOWED] = enabled }
