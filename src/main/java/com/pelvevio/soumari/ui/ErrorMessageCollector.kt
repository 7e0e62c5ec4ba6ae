/*
 * Maps each transcription state to its error message and emits null for every state that is not an
 * Error.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.transcribe.TranscriptionState
import kotlinx.coroutines.flow.FlowCollector

class ErrorMessageCollector(private val collector: FlowCollector<String?>) : FlowCollector<TranscriptionState> {
    override suspend fun emit(state: TranscriptionState) {
        collector.emit((state as? TranscriptionState.Error)?.message)
    }
}
