package com.pelvevio.soumari.ui

import com.pelvevio.soumari.ui.bookmarks.Bookmark

// Orders bookmarks by absolute time, newest first.
class BookmarkTimeComparator : Comparator<Bookmark> {
    override fun compare(a: Bookmark, b: Bookmark): Int {
        // Recording start plus bookmark offset gives absolute time, and comparing b to a reverses
        // the order.
        return compareValues(b.recording.timestamp + b.timestampMs, a.recording.timestamp + a.timestampMs)
    }
}
