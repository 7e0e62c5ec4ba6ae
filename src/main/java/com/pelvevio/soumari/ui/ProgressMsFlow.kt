/*
 * Projects each PlaybackState onto progressMs; collecting this flow collects upstream afresh, and
 * upstream errors or cancellation reach the collector unchanged.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgressMsFlow(private val upstream: Flow<PlaybackState>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect { state: PlaybackState ->
            collector.emit(state.progressMs)
        }
    }
}
