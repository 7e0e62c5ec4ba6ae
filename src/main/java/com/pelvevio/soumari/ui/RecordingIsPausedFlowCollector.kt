package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Upstream collector: Transforms RecordingState to isPaused boolean.
 */
class RecordingIsPausedFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<RecordingState> {
    /**
     * Every upstream state is forwarded, even when isPaused is unchanged.
     */
    override suspend fun emit(value: RecordingState) {
        collector.emit(value.isPaused)
    }
}
