/*
 * Turns each settings snapshot into a recording bit depth and passes it to the wrapped Int
 * collector, checking the stored depth against SUPPORTED_BIT_DEPTHS first.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BitDepthCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val configured = value[SettingsRepository.RECORDING_BIT_DEPTH]
        // Missing or unsupported depths fall back to 16-bit
        val bits = configured
            ?.takeIf { it in SettingsRepository.SUPPORTED_BIT_DEPTHS }
            ?: SettingsRepository.DEFAULT_BIT_DEPTH
        // Emits once per snapshot, so the same depth can be emitted again when an unrelated key
        // changes.
        downstream.emit(bits)
    }
}
