/*
 * Builds the transcription tab as one scrolling list that reads the view model's state flows and
 * sends each tap back to a view-model call. Model rows come first, then the transcription and
 * summary status, then every recording with a start button, then one card per transcript. ModelRow
 * turns a ModelStatus into a status line, an optional progress bar and the one action that status
 * allows. The private text helpers map each sealed state to its label. The only local state is the
 * transcript being edited, which opens the edit dialog drawn after the list.
 */
package com.pelvevio.soumari.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevio.soumari.ai.SummaryState
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.transcribe.ModelStatus
import com.pelvevio.soumari.transcribe.TranscriptionState
import com.pelvevio.soumari.transcribe.WhisperModel

/**
 * Transcribe tab: the Whisper models and vocabulary, the Gemma model, transcription of each
 * recording, and the transcripts with their edit, delete, summary, speaker and quote actions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TranscribeScreen(viewModel: RecordingViewModel) {
    // Each collectAsState subscribes while the screen is composed and recomposes it on every new
    // value, so the rows below draw the latest status.
    val tinyModelStatus by viewModel.tinyModelStatus.collectAsState()
    val baseModelStatus by viewModel.baseModelStatus.collectAsState()
    val vocabFiStatus by viewModel.vocabFiStatus.collectAsState()
    val gemmaStatus by viewModel.gemmaStatus.collectAsState()
    val networkAccessAllowed by viewModel.networkAccessAllowed.collectAsState()
    val transcriptionState by viewModel.transcriptionState.collectAsState()
    val selectedModel by viewModel.selectedTranscriptionModel.collectAsState()
    val summaryState by viewModel.summaryState.collectAsState()
    // All recordings, whatever the Files tab's search and category filter.
    val recordings by viewModel.repository.allRecordings.collectAsState(initial = emptyList())
    // Until the first emission the list is empty, so "No transcripts yet" can show for a moment
    // even when transcripts exist.
    val transcriptions by viewModel.allTranscriptions.collectAsState(initial = emptyList())
    // The transcript whose edit dialog is open, or null for none; plain remember keeps it across
    // recompositions but not across a configuration change.
    var editing by remember { mutableStateOf<Transcription?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text("Models", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            // The hint changes with the Settings switch: Wi-Fi alone is named when network access
            // is on, both requirements when it is off.
            Text(
                if (networkAccessAllowed) "Downloads need Wi-Fi." else "Network access is off in Settings; downloads need it and Wi-Fi.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only the two Whisper models share the radio selection: a row is selected when its model
        // equals the selected one, and choosing it calls setSelectedTranscriptionModel.
        listOf(WhisperModel.TINY_EN to tinyModelStatus, WhisperModel.BASE_EN to baseModelStatus).forEach { (model, status) ->
            item {
                ModelRow(
                    name = model.displayName,
                    status = status,
                    selected = selectedModel == model,
                    onSelect = { viewModel.setSelectedTranscriptionModel(model) },
                    onDownload = { viewModel.downloadTranscriptionModel(model) },
                    onCancel = { viewModel.cancelTranscriptionModelDownload(model) },
                    onDelete = { viewModel.deleteTranscriptionModel(model) },
                )
            }
        }
        // No selected argument is passed, so this row and the Gemma row below get no radio button
        // and only offer download, cancel or delete.
        item {
            ModelRow(
                name = WhisperModel.VOCAB_FI.displayName,
                status = vocabFiStatus,
                onDownload = { viewModel.downloadTranscriptionModel(WhisperModel.VOCAB_FI) },
                onCancel = { viewModel.cancelTranscriptionModelDownload(WhisperModel.VOCAB_FI) },
                onDelete = { viewModel.deleteTranscriptionModel(WhisperModel.VOCAB_FI) },
            )
        }
        item {
            ModelRow(
                name = "Gemma summary model",
                status = gemmaStatus,
                onDownload = { viewModel.downloadGemmaModel() },
                onCancel = { viewModel.cancelGemmaModelDownload() },
                onDelete = { viewModel.deleteGemmaModel() },
            )
        }
        item {
            HorizontalDivider()
            Text("Transcription: ${transcriptionStateText(transcriptionState)}")
            // progressOf is null outside Loading and Transcribing, so the bar appears only while a
            // model loads or audio is transcribed.
            progressOf(transcriptionState)?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
            // Retry is offered only after a failed transcription; any other state hides the
            // button.
            if (transcriptionState is TranscriptionState.Error) {
                OutlinedButton(onClick = { viewModel.retryTranscription() }) { Text("Retry transcription") }
            }
            Text("AI: ${summaryStateText(summaryState)}")
            (summaryState as? SummaryState.Generating)?.let { LinearProgressIndicator(progress = { it.progress }, modifier = Modifier.fillMaxWidth()) }
        }
        item { Text("Recordings", style = MaterialTheme.typography.titleMedium) }
        // Keys must be unique across the whole LazyColumn; the r and t prefixes keep recording 3
        // ("r3") and transcript 3 ("t3") apart, and stable keys keep each row's state with its
        // item when the list changes.
        items(recordings, key = { "r${it.id}" }) { recording ->
            Column(Modifier.fillMaxWidth()) {
                Text(recording.title)
                OutlinedButton(onClick = { viewModel.transcribeRecording(recording) }) { Text("Start transcription") }
            }
        }
        item { Text("Transcripts", style = MaterialTheme.typography.titleMedium) }
        // The placeholder is its own item, shown only while the transcript list is empty.
        if (transcriptions.isEmpty()) {
            item { Text("No transcripts yet") }
        }
        // Each card looks its recording up by recordingId in the full list; with no match the
        // title falls back to "Recording <id>" and the share button is left out.
        items(transcriptions, key = { "t${it.id}" }) { transcription ->
            val recording = recordings.firstOrNull { it.id == transcription.recordingId }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(recording?.title ?: "Recording ${transcription.recordingId}", style = MaterialTheme.typography.titleSmall)
                    Text(transcription.text)
                    transcription.summary?.let { Text("Summary: $it") }
                    transcription.speakerTranscript?.let { Text("Speakers: $it") }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { editing = transcription }) { Text("Edit transcript") }
                        OutlinedButton(onClick = { viewModel.deleteTranscription(transcription) }) { Text("Delete transcript") }
                        OutlinedButton(onClick = { viewModel.summarizeTranscription(transcription) }) { Text("Summarize") }
                        OutlinedButton(onClick = { viewModel.detectSpeakers(transcription) }) { Text("Label speakers") }
                        if (recording != null) {
                            // The quote is the summary when one exists, otherwise the whole
                            // transcript text.
                            OutlinedButton(onClick = { viewModel.shareVisualQuote(recording, transcription.summary ?: transcription.text) }) {
                                Text("Share quote")
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn after the list, the dialog shows while editing is set; dismissing only clears it,
    // while saving first passes the new text to updateTranscriptionText.
    editing?.let { transcription ->
        TextEntryDialog(
            title = "Edit transcript",
            label = "Transcript",
            confirmText = "Save transcript",
            initialText = transcription.text,
            onDismiss = { editing = null },
        ) { text ->
            viewModel.updateTranscriptionText(transcription, text)
            // Clearing editing closes the dialog on the next recomposition.
            editing = null
        }
    }
}

/**
 * Draws one model: a status line, a progress bar while downloading, and one button chosen by the
 * status. selected is null for models that are not chosen between, which hides the radio button;
 * onSelect then defaults to doing nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ModelRow(
    name: String,
    status: ModelStatus,
    selected: Boolean? = null,
    onSelect: () -> Unit = {},
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selected != null) RadioButton(selected = selected, onClick = onSelect)
            Text("$name: ${modelStatusText(status)}")
        }
        if (status is ModelStatus.Downloading) {
            LinearProgressIndicator(progress = { status.progress }, modifier = Modifier.fillMaxWidth())
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Downloading offers cancel, Ready offers delete, and NotDownloaded or Error both
            // offer Download, so a failed download is retried from the same button.
            when (status) {
                is ModelStatus.Downloading -> OutlinedButton(onClick = onCancel) { Text("Cancel download") }
                ModelStatus.Ready -> OutlinedButton(onClick = onDelete) { Text("Delete model") }
                else -> OutlinedButton(onClick = onDownload) { Text("Download") }
            }
        }
    }
}

/**
 * Progress is a fraction scaled to a whole percent and truncated, so 0.456 shows as "Downloading
 * 45%".
 */
private fun modelStatusText(status: ModelStatus): String = when (status) {
    ModelStatus.Ready -> "Ready"
    ModelStatus.NotDownloaded -> "Not downloaded"
    is ModelStatus.Downloading -> "Downloading ${(status.progress * 100).toInt()}%"
    is ModelStatus.Error -> "Error: ${status.message}"
}

/**
 * Success shows only "Done", not its text, unlike summaryStateText, which prints the whole
 * summary.
 */
private fun transcriptionStateText(state: TranscriptionState): String = when (state) {
    TranscriptionState.Idle -> "Idle"
    is TranscriptionState.Loading -> "Loading model ${(state.progress * 100).toInt()}%"
    is TranscriptionState.Transcribing -> "Transcribing ${(state.progress * 100).toInt()}%"
    is TranscriptionState.Success -> "Done"
    is TranscriptionState.Error -> "Error: ${state.message}"
}

/**
 * Gives the fraction for the progress bar only in the two running states; every other state yields
 * null, which hides the bar.
 */
private fun progressOf(state: TranscriptionState): Float? = when (state) {
    is TranscriptionState.Loading -> state.progress
    is TranscriptionState.Transcribing -> state.progress
    else -> null
}

/**
 * LoadingModel carries no progress, so only Generating shows a percentage, truncated the same way
 * as the model status.
 */
private fun summaryStateText(state: SummaryState): String = when (state) {
    SummaryState.Idle -> "Idle"
    SummaryState.LoadingModel -> "Loading model"
    is SummaryState.Generating -> "Generating ${(state.progress * 100).toInt()}%"
    is SummaryState.Success -> "Done: ${state.summary}"
    is SummaryState.Error -> "Error: ${state.message}"
}
