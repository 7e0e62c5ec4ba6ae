package com.pelvevio.soumari.ui

import com.pelvevio.soumari.ai.GeminiNanoSummaryEngine

/**
 * Collects the Gemini Nano engine state into the ViewModel via NanoSummaryCollector.
 */
class NanoSummaryJob(
    private val engine: GeminiNanoSummaryEngine,
    private val model: RecordingViewModel
) {
    /**
     * Returns only when engine.state completes; cancelling the calling coroutine stops the
     * collection.
     */
    suspend operator fun invoke() {
        engine.state.collect(NanoSummaryCollector(model))
    }
}
