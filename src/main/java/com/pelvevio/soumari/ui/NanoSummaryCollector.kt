package com.pelvevio.soumari.ui

import com.pelvevio.soumari.ai.SummaryState

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector implementation that receives SummaryState emissions
 * from the Gemini Nano engine and updates the ViewModel's _summaryState.
 */
class NanoSummaryCollector(private val model: RecordingViewModel) : FlowCollector<SummaryState> {
    /**
     * Each emission replaces _summaryState outright, so the last value written decides what is
     * shown.
     */
    override suspend fun emit(value: SummaryState) {
        model._summaryState.value = value
    }
}
