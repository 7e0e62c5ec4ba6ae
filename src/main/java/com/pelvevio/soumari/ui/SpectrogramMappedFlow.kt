/*
 * Emits each recording state's spectrogram frame list; this code makes no copy, so the list and
 * its arrays reach collectors as they are.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpectrogramMappedFlow(private val upstream: Flow<RecordingState>) : Flow<List<FloatArray>> {
    override suspend fun collect(collector: FlowCollector<List<FloatArray>>) {
        upstream.collect { collector.emit(it.spectrogramFrames) }
    }
}
