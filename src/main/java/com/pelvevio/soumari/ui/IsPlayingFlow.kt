/*
 * Maps each upstream PlaybackState to its isPlaying flag; every collection re-collects upstream
 * and emits on every state, even unchanged ones.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsPlayingFlow(private val upstream: Flow<PlaybackState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { state: PlaybackState ->
            collector.emit(state.isPlaying)
        }
    }
}
