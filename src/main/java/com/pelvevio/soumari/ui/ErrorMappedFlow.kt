/*
 * Emits the error of each playback state, passing nulls through so collectors also see states
 * without an error.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ErrorMappedFlow(private val upstream: Flow<PlaybackState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { collector.emit(it.error) }
    }
}
