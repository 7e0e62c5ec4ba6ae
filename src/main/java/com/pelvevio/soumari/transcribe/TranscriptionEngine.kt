/*
 * Turns a Recording into text by suspending transcribe, publishing progress as TranscriptionState.
 */
package com.pelvevio.soumari.transcribe

import com.pelvevio.soumari.data.Recording
import kotlinx.coroutines.flow.Flow

interface TranscriptionEngine {
    val state: Flow<TranscriptionState>
    suspend fun transcribe(recording: Recording): String
    fun cancel()
}
