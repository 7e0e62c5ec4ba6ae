/*
 * Maps each PlaybackState from the upstream flow to its file path, emitting one value per upstream
 * state, repeats and nulls included.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrentFilePathFlow(private val upstream: Flow<PlaybackState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { state: PlaybackState ->
            collector.emit(state.currentlyPlayingFilePath)
        }
    }
}
