package com.pelvevio.soumari.ui

import com.pelvevio.soumari.data.Recording
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/**
 * The category "All" skips filtering; any other value keeps only exact, case-sensitive category
 * matches, re-applied to each list the search emits.
 */
private fun RecordingViewModel.recordingsFor(query: String, category: String): Flow<List<Recording>> =
    repository.searchRecordings(query).map { list ->
        if (category != "All") list.filter { it.category == category } else list
    }

// Re-runs the search whenever the query or the category filter changes, dropping the previous search.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun RecordingViewModel.recordingsFlow(): Flow<List<Recording>> =
    recordingsPair().flatMapLatest { (query, category) -> recordingsFor(query, category) }
