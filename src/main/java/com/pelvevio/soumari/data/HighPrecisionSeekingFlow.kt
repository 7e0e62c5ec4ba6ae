/*
 * Exposes the high-precision seeking setting as a Flow<Boolean> by collecting the upstream
 * preferences through a mapping collector.
 */
package com.pelvevio.soumari.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HighPrecisionSeekingFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own upstream collection, and repeated identical values are
        // forwarded without deduplication.
        upstream.collect(HighPrecisionSeekingCollector(collector))
    }
}
