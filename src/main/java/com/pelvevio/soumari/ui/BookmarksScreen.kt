/*
 * Lists every bookmark from the view model in the order of BookmarkTimeComparator. A tap sends the
 * view model a seek on the bookmark's recording and starts playback only when that file is not
 * already playing.
 */
package com.pelvevio.soumari.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Markers and notes of all recordings, newest first. A tap plays the recording from that point.
 */
@Composable
fun BookmarksScreen(viewModel: RecordingViewModel) {
    val bookmarks by viewModel.bookmarks.collectAsState(initial = emptyList())
    val isPlaying by viewModel.isPlaying.collectAsState()
    val currentlyPlayingFilePath by viewModel.currentlyPlayingFilePath.collectAsState()
    // Re-sorts only when the collected list changes, not on every recomposition.
    val sorted = remember(bookmarks) { bookmarks.sortedWith(BookmarkTimeComparator()) }

    LazyColumn(Modifier.fillMaxSize()) {
        if (sorted.isEmpty()) {
            item { Text("No markers or notes yet", modifier = Modifier.padding(16.dp)) }
        }
        // Keying by id keeps each row's state tied to its bookmark when the order changes.
        items(sorted, key = { it.id }) { bookmark ->
            ListItem(
                headlineContent = { Text(bookmark.label) },
                supportingContent = {
                    Text("${if (bookmark.isNote) "Note" else "Marker"} · ${bookmark.recording.title} · ${formatDuration(bookmark.timestampMs)}")
                },
                modifier = Modifier.clickable {
                    val recording = bookmark.recording
                    // A seek while this file plays restarts it there; otherwise the seek is kept
                    // and playback starts from it.
                    viewModel.seekTo(recording, bookmark.timestampMs)
                    // Skips togglePlayback while this file is already playing, so the seek alone
                    // moves playback.
                    if (!(isPlaying && currentlyPlayingFilePath == recording.filePath)) {
                        viewModel.togglePlayback(recording)
                    }
                },
            )
        }
    }
}
