package com.pelvevio.soumari.ai

import kotlinx.coroutines.flow.Flow

/**
 * Implementations report loading, progress and errors through state alongside the returned text.
 */
interface SummaryEngine {
    suspend fun summarize(text: String): String
    val state: Flow<SummaryState>
    
    /**
     * Whether this engine can be used on the current device.
     */
    fun isSupported(): Boolean
}
