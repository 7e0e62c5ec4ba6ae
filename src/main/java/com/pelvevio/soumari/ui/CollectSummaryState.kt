/*
 * Mirrors each value the engine's state flow emits into the view model's summary state.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.ai.LiteRTLMSummaryEngine

suspend fun RecordingViewModel.collectSummaryState(engine: LiteRTLMSummaryEngine) {
    engine.state.collect { 
        _summaryState.value = it 
    }
}
