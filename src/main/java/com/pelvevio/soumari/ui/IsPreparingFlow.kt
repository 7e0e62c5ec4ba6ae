/*
 * Turns PlaybackState updates into the isPreparing flag, one emission per upstream state with no
 * deduplication, so collectors see repeated values.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsPreparingFlow(private val upstream: Flow<PlaybackState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { state: PlaybackState ->
            collector.emit(state.isPreparing)
        }
    }
}
