/*
 * Emits the latest search query and category as a pair whenever either changes.
 */
package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

internal fun RecordingViewModel.recordingsPair(): Flow<Pair<String, String>> =
    combine(_searchQuery, _selectedCategory) { q, c -> q to c }
