/*
 * Exposes the transcription state flow as a flow of optional error messages, so a later non-error
 * state emits null after an error.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.transcribe.TranscriptionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// --- Flow Wrapper for Error Messages ---
class ErrorMessageFlow(private val flow: Flow<TranscriptionState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ErrorMessageCollector(collector))
    }
}
