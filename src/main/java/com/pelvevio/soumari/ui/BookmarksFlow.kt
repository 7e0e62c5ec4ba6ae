/*
 * Adapts a flow of recording lists into a flow of bookmark lists.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.bookmarks.Bookmark
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// --- Flow Wrapper for Bookmarks ---
class BookmarksFlow(private val flow: Flow<List<Recording>>) : Flow<List<Bookmark>> {
    override suspend fun collect(collector: FlowCollector<List<Bookmark>>) {
        // Each collect call subscribes to the upstream flow again, with a fresh converter for that
        // collector.
        flow.collect(BookmarksCollector(collector))
    }
}
