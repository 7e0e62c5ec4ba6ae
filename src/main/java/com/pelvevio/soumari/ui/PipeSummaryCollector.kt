package com.pelvevio.soumari.ui

import com.pelvevio.soumari.ai.SummaryState

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector implementation that receives SummaryState emissions
 * from the LiteRT-LM engine and updates the ViewModel's _summaryState.
 */
class PipeSummaryCollector(private val model: RecordingViewModel) : FlowCollector<SummaryState> {
    /**
     * Writes the same _summaryState as NanoSummaryCollector, so if both run they overwrite each
     * other.
     */
    override suspend fun emit(value: SummaryState) {
        model._summaryState.value = value
    }
}
