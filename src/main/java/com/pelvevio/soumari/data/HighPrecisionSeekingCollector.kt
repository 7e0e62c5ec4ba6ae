/*
 * Maps each preferences snapshot to the high-precision seeking flag and passes it to the wrapped
 * collector.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class HighPrecisionSeekingCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields true, so seeking defaults to high precision.
        collector.emit(value[SettingsRepository.HIGH_PRECISION_SEEKING] ?: true)
    }
}
