package com.pelvevio.soumari.ui

import com.pelvevio.soumari.ai.LiteRTLMSummaryEngine

/**
 * Collects the LiteRT-LM engine state into the ViewModel via PipeSummaryCollector.
 */
class PipeSummaryJob(
    private val engine: LiteRTLMSummaryEngine,
    private val model: RecordingViewModel
) {
    /**
     * Returns only when engine.state completes; cancelling the calling coroutine stops the
     * collection.
     */
    suspend operator fun invoke() {
        engine.state.collect(PipeSummaryCollector(model))
    }
}
