/*
 * Adapts the settings Preferences flow into an Int flow of bit depths: each collect call starts a
 * new collection of the source, with the caller's collector wrapped in BitDepthCollector.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BitDepthFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(BitDepthCollector(collector))
    }
}
