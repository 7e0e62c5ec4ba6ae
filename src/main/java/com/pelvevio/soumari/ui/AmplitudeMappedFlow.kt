/*
 * Emits the amplitude of each recording state from the upstream flow, one float per upstream
 * state.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AmplitudeMappedFlow(private val upstream: Flow<RecordingState>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { collector.emit(it.amplitude) }
    }
}
