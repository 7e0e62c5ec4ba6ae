package com.pelvevio.soumari.ui.bookmarks

import com.pelvevio.soumari.data.Recording

/*
 * UI model for a marked recording moment.
 */
data class Bookmark(val id: String, val recording: Recording, val timestampMs: Long, val label: String, val isNote: Boolean)
