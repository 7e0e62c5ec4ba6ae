/*
 * Emits each recording state's waveform sample array; repeated values are not filtered out, so
 * every upstream state yields one emission.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WaveformMappedFlow(private val upstream: Flow<RecordingState>) : Flow<FloatArray> {
    override suspend fun collect(collector: FlowCollector<FloatArray>) {
        upstream.collect { collector.emit(it.waveformSamples) }
    }
}
