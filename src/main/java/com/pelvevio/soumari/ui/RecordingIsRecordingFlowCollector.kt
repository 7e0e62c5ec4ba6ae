/*
 * Turns a RecordingState stream into its isRecording Boolean for RecordingIsRecordingFlow.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Upstream collector: Transforms RecordingState to isRecording boolean.
 */
class RecordingIsRecordingFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<RecordingState> {
    override suspend fun emit(value: RecordingState) {
        // Every upstream emission is forwarded, so equal consecutive values repeat downstream.
        collector.emit(value.isRecording)
    }
}
