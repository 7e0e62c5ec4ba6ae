/*
 * Flattens each emitted list of recordings into one list of bookmarks, one per typed marker and
 * one per note, then sorts it and passes it to the wrapped collector.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.bookmarks.Bookmark
import kotlinx.coroutines.flow.FlowCollector

class BookmarksCollector(private val collector: FlowCollector<List<Bookmark>>) : FlowCollector<List<Recording>> {
    /**
     * Every upstream list rebuilds the whole bookmark list, and an empty list emits an empty list.
     */
    override suspend fun emit(recordings: List<Recording>) {
        val bookmarkList = mutableListOf<Bookmark>()

        // Each id joins the recording id, a marker or note tag and the timestamp, so a marker and
        // a note at the same offset stay distinct, while two markers of one recording at the same
        // offset share an id.
        recordings.forEach { recording ->
            val typedMarkers = recording.typedMarkers.map { marker ->
                Bookmark(
                    id = "${recording.id}_m_${marker.timestampMs}",
                    recording = recording,
                    timestampMs = marker.timestampMs,
                    label = marker.type,
                    isNote = false
                )
            }

            val noteMarkers = recording.notes.map { note ->
                Bookmark(
                    id = "${recording.id}_n_${note.timestampMs}",
                    recording = recording,
                    timestampMs = note.timestampMs,
                    label = note.text,
                    isNote = true
                )
            }

            bookmarkList.addAll(typedMarkers + noteMarkers)
        }

        // Sort by desc
        val sortedBookmarks = bookmarkList.sortedWith(BookmarkTimeComparator())
        // Newest absolute time (recording start plus offset) first across all recordings; the
        // sort is stable, so ties keep recording order, markers before notes.
        collector.emit(sortedBookmarks)
    }
}
