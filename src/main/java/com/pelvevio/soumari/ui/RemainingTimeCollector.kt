/*
 * Forwards only the remaining-time text of each recording state, one emit per state, with repeats
 * included.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.FlowCollector

class RemainingTimeCollector(private val collector: FlowCollector<String>) : FlowCollector<RecordingState> {
    override suspend fun emit(state: RecordingState) {
        collector.emit(state.remainingTimeText)
    }
}
