/*
 * Emits the durationMs of each recording state; each call to collect starts a new upstream
 * collection, and nothing is cached.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DurationMappedFlow(private val upstream: Flow<RecordingState>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect { collector.emit(it.durationMs) }
    }
}
