package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow transformation: Maps RecordingState to Boolean.
 *
 * Maps the recording flow to a boolean flow indicating
 * if recording is active.
 */
class RecordingIsRecordingFlow(
    private val flow: Flow<RecordingState>
) : Flow<Boolean> {
    /**
     * Each collect starts a fresh upstream collection, and repeated equal states are not filtered
     * out.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(RecordingIsRecordingFlowCollector(collector))
    }
}
