/*
 * Narrows a flow of recording states to their remaining-time text, converting through
 * RemainingTimeCollector each time it is collected.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// --- Flow Wrapper for Remaining Recording Time ---
class RemainingTimeFlow(private val flow: Flow<RecordingState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(RemainingTimeCollector(collector))
    }
}
