/*
 * Emits totalDurationMs for each PlaybackState the upstream produces, in the same order,
 * suspending upstream while the collector handles each value.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TotalDurationMsFlow(private val upstream: Flow<PlaybackState>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect { state: PlaybackState ->
            collector.emit(state.totalDurationMs)
        }
    }
}
