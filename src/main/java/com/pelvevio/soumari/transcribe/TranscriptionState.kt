/*
 * States of one transcription: Loading and Transcribing carry progress, Success the text, Error a
 * message.
 */
package com.pelvevio.soumari.transcribe

sealed interface TranscriptionState {
    data object Idle : TranscriptionState
    data class Loading(val progress: Float) : TranscriptionState
    data class Transcribing(val progress: Float) : TranscriptionState
    data class Success(val text: String) : TranscriptionState
    data class Error(val message: String) : TranscriptionState
}
