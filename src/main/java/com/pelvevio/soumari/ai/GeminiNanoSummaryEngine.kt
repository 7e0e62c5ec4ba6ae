package com.pelvevio.soumari.ai

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gemini Nano runs only on the phones that carry it on-device. This build has no access to it, so
 * the engine reports itself unsupported, and summarize returns "" with an Error state, which the
 * view model takes as the signal to fall back to LiteRT-LM.
 */
class GeminiNanoSummaryEngine(context: Context) : SummaryEngine {

    private val _state = MutableStateFlow<SummaryState>(SummaryState.Idle)
    override val state: StateFlow<SummaryState> = _state.asStateFlow()

    override fun isSupported(): Boolean = false

    override suspend fun summarize(text: String): String {
        _state.value = SummaryState.Error("Gemini Nano is not available on this device.")
        return ""
    }
}
