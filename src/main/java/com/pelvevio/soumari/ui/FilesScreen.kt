/*
 * Shows the recordings that the view model delivers, with search and category controls whose
 * changes go back to the view model. One card at a time can be expanded into RecordingDetail,
 * tracked by a local id that a new openRecordingId resets. Edit, delete and category management
 * are shown through nullable or boolean state, each set by a card action and cleared by its
 * dialog. Adding a category is handed to the caller through onAddCategory.
 */
package com.pelvevio.soumari.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevio.soumari.data.Recording

/**
 * Files tab: search, category filter, and the recordings; a tapped recording opens its player and
 * actions. openRecordingId opens one recording from the start.
 */
@Composable
fun FilesScreen(
    viewModel: RecordingViewModel,
    categories: List<String>,
    openRecordingId: Long?,
    onAddCategory: ((String) -> Unit) -> Unit,
) {
    val recordings by viewModel.recordings.collectAsState(initial = emptyList())
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    // Keyed on openRecordingId, so a new value from the caller replaces the locally opened card,
    // while taps change only the local copy.
    var openId by remember(openRecordingId) { mutableStateOf(openRecordingId) }
    var manageCategories by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Recording?>(null) }
    // A non-null recording here shows the delete confirmation below; editing does the same for the
    // edit dialog.
    var deleting by remember { mutableStateOf<Recording?>(null) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { viewModel.updateSearchQuery(it) },
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // onAddCategory gets a no-op callback here: a new name joins the caller's category list
        // but is not selected.
        CategoryChipsRow(
            selectedCategory = selectedCategory,
            categories = categories,
            onCategorySelected = { viewModel.updateSelectedCategory(it) },
            onManageCategories = { manageCategories = true },
            onAddCategory = { onAddCategory {} },
        )
        // No filtering happens here; searchQuery and selectedCategory only go back to the view
        // model.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize()) {
            if (recordings.isEmpty()) {
                item { Text("No recordings", modifier = Modifier.padding(16.dp)) }
            }
            // Keyed by id, so an expanded card stays with its recording when the list changes.
            items(recordings, key = { it.id }) { recording ->
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping the open card collapses it. Tapping another card opens
                                // that one, and because only one id is kept, the previous card
                                // closes.
                                if (openId == recording.id) {
                                    openId = null
                                } else {
                                    openId = recording.id
                                    // Called only when a card opens by tap, not when it collapses.
                                    viewModel.onRecordingDetailOpened(recording)
                                }
                            }
                            .padding(12.dp),
                    ) {
                        Text(recording.title, style = MaterialTheme.typography.titleMedium)
                        Text("${formatDate(recording.timestamp)} · ${formatDuration(recording.durationMs)} · ${recording.category}")
                    }
                    // The detail goes inside the same card, under the title row.
                    if (openId == recording.id) {
                        RecordingDetail(
                            viewModel = viewModel,
                            recording = recording,
                            onEdit = { editing = recording },
                            onDelete = { deleting = recording },
                        )
                    }
                }
            }
        }
    }

    if (manageCategories) {
        ManageCategoriesSheet(
            categories = categories,
            onDismiss = { manageCategories = false },
            onRenameCategory = { old, new -> viewModel.renameCategory(old, new) },
            onDeleteCategory = { viewModel.deleteCategory(it) },
        )
    }

    // The dialog stays up until it is confirmed or dismissed; confirming saves the edited copy
    // before closing.
    editing?.let { recording ->
        EditRecordingDialog(
            recording = recording,
            categories = categories,
            onDismiss = { editing = null },
            onAddCategory = { onAddCategory {} },
            onConfirm = {
                viewModel.updateRecording(it)
                editing = null
            },
        )
    }

    // Deletion runs only from the confirm button; dismissing and Cancel both just clear the state.
    deleting?.let { recording ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete recording?") },
            text = { Text("\"${recording.title}\" and its transcriptions will be deleted.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteRecording(recording)
                    deleting = null
                }) { Text("Confirm delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Player with seek and playback gain, and every action on one recording.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RecordingDetail(
    viewModel: RecordingViewModel,
    recording: Recording,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Playback state is global to the view model, so each field below is applied to this recording
    // only when isCurrent holds.
    val isPlaying by viewModel.isPlaying.collectAsState()
    val currentlyPlayingFilePath by viewModel.currentlyPlayingFilePath.collectAsState()
    val playbackProgress by viewModel.playbackProgress.collectAsState()
    val isPreparingPlayback by viewModel.isPreparingPlayback.collectAsState()
    // Files are matched by path: another recording's progress never shows here.
    val isCurrent = currentlyPlayingFilePath == recording.filePath
    // At least 1 ms, so the slider range is never empty. For example, a 0 ms recording gets
    // 0f..1f.
    val durationMs = recording.durationMs.coerceAtLeast(1L)
    var dragPosition by remember { mutableStateOf<Float?>(null) }
    val playbackState by viewModel.playbackState.collectAsState()
    // Position priority: the finger while dragging, then live progress if this file is current,
    // else 0.
    val position = dragPosition ?: (if (isCurrent) playbackProgress.toFloat() else 0f)

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 12.dp)) {
        Text(
            when {
                isCurrent && isPreparingPlayback -> "Preparing…"
                isCurrent && isPlaying -> "Playing"
                else -> "Stopped"
            } + "  ${formatDurationPrecise(position.toLong(), recording.durationMs)} / ${formatDuration(recording.durationMs)}",
        )
        // Seeks once, when the drag ends, rather than on every move. Clearing the drag value hands
        // the slider back to playback progress.
        Slider(
            value = position.coerceIn(0f, durationMs.toFloat()),
            onValueChange = { dragPosition = it },
            onValueChangeFinished = {
                dragPosition?.let { viewModel.seekTo(recording, it.toLong()) }
                dragPosition = null
            },
            valueRange = 0f..durationMs.toFloat(),
        )
        // The gain that the player applies, in the range that PlaybackManager takes.
        Text("Playback gain: ${playbackState.playbackGainDb.toInt()} dB")
        // Each move updates the gain at once, with no end-of-drag step.
        Slider(
            value = playbackState.playbackGainDb,
            onValueChange = { viewModel.updatePlaybackGain(it) },
            valueRange = 0f..24f,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label says Pause only while this same recording is playing.
            OutlinedButton(onClick = { viewModel.togglePlayback(recording) }) {
                Text(if (isCurrent && isPlaying) "Pause" else "Play")
            }
            OutlinedButton(onClick = onEdit) { Text("Edit") }
            OutlinedButton(onClick = onDelete) { Text("Delete") }
            OutlinedButton(onClick = { viewModel.shareRecording(recording) }) { Text("Share") }
            OutlinedButton(onClick = { viewModel.exportWav(recording) }) { Text("Export WAV") }
            OutlinedButton(onClick = { viewModel.exportMarkdown(recording) }) { Text("Export Markdown") }
            OutlinedButton(onClick = { viewModel.exportText(recording) }) { Text("Export text") }
            OutlinedButton(onClick = { viewModel.exportPdf(recording) }) { Text("Export PDF") }
            OutlinedButton(onClick = { viewModel.openTrimmer(recording) }) { Text("Trim") }
            OutlinedButton(onClick = { viewModel.transcribeRecording(recording) }) { Text("Transcribe recording") }
        }
    }
}
