/*
 * States an engine publishes while it works: Generating carries a progress fraction, Success the
 * result text and Error a message.
 */
package com.pelvevio.soumari.ai

sealed interface SummaryState {
    data object Idle : SummaryState
    data object LoadingModel : SummaryState
    data class Generating(val progress: Float) : SummaryState
    data class Success(val summary: String) : SummaryState
    data class Error(val message: String) : SummaryState
}
