/*
 * Starts background Whisper transcription through WorkManager and exposes its progress as a
 * StateFlow of TranscriptionState. A coroutine started in init watches all work tagged
 * "transcription" and maps the followed item's WorkInfo into the state. transcribeRecording checks
 * that the model and vocabulary files exist before it enqueues a request. retryLastTranscription
 * repeats the last recording if one is remembered. Otherwise it rebuilds the request from a failed
 * work item's tags. currentWorkId, written on each enqueue, decides which work the observer
 * follows.
 */
package com.pelvevio.soumari.ui

import android.app.Application
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.transcribe.ModelManager
import com.pelvevio.soumari.transcribe.TranscriptionState
import com.pelvevio.soumari.transcribe.TranscriptionWorker
import com.pelvevio.soumari.transcribe.WhisperModel
import com.pelvevio.soumari.transcribe.requiredVocabulary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TranscriptionDelegate(
    private val application: Application,
    private val modelManager: ModelManager,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<TranscriptionState>(TranscriptionState.Idle)
    val state: StateFlow<TranscriptionState> = _state.asStateFlow()

    private val _selectedModel = MutableStateFlow(WhisperModel.BASE_EN)
    val selectedModel: StateFlow<WhisperModel> = _selectedModel.asStateFlow()

    /**
     * Holds the latest non-null WorkInfo the observer saw. A retry reuses it only when its state
     * is FAILED.
     */
    private var lastWorkInfo: WorkInfo? = null
    private var lastRecording: Recording? = null
    // The work item this delegate enqueued last, which the state follows.
    private var currentWorkId: UUID? = null

    init {
        // Observe WorkManager for transcription progress
        scope.launch {
            // If getInstance throws, observation never starts and the state stays Idle.
            val workManager = runCatching { WorkManager.getInstance(application) }.getOrNull() ?: return@launch
            workManager.getWorkInfosByTagFlow("transcription").collect { infos ->
                // Follow the work this delegate enqueued last; before it enqueues any, fall back to
                // the work with the most run attempts.
                val info = infos.firstOrNull { it.id == currentWorkId } ?: infos.maxByOrNull { it.runAttemptCount }
                updateState(info)
            }
        }
    }

    /**
     * Only BASE_EN is accepted; any other model leaves the selection unchanged.
     */
    fun setSelectedModel(model: WhisperModel) {
        if (model == WhisperModel.BASE_EN) {
             _selectedModel.value = model
        }
    }

    fun transcribeRecording(recording: Recording, onMessage: (String) -> Unit) {
        // This is stored before the file checks, so a retry repeats this recording even when the
        // model was missing.
        lastRecording = recording

        // Only BASE_EN is used for transcription.
        val model = resolveTranscriptionModel()
        val vocab = model.requiredVocabulary()

        val modelFile = modelManager.getModelFile(model)
        val vocabFile = modelManager.getModelFile(vocab)

        // The model is checked before the vocabulary, and the first missing file stops the call
        // with nothing enqueued.
        if (modelFile == null) {
            onMessage("Transcription model not downloaded. Please visit Transcribe tab.")
            return
        }
        if (vocabFile == null) {
            onMessage("Multilingual vocabulary not downloaded. Please visit Transcribe tab.")
            return
        }

        enqueueTranscription(recording, model, vocab, onMessage)
    }

    private fun resolveTranscriptionModel(): WhisperModel = WhisperModel.BASE_EN

    private fun enqueueTranscription(
        recording: Recording,
        model: WhisperModel,
        vocab: WhisperModel,
        onMessage: (String) -> Unit,
    ) {
        // The shared tag is what the init observer and the retry lookup query. The per-recording
        // tag is the only place a retry can recover the recording id from.
        val workRequest = OneTimeWorkRequestBuilder<TranscriptionWorker>()
            .addTag("transcription")
            .addTag("transcription_${recording.id}")
            .setInputData(workDataOf(
                "recording_id" to recording.id,
                "model_name" to model.name,
                "vocab_name" to vocab.name,
            ))
            .build()

        // This is set before enqueueing so the new work's first emission is matched by id instead
        // of by the run-attempt fallback.
        currentWorkId = workRequest.id
        WorkManager.getInstance(application).enqueue(workRequest)
        onMessage("Transcription started in background.")
    }

    fun retryLastTranscription(onMessage: (String) -> Unit) {
        // A remembered recording is retried through the full file checks. Only without one does
        // the method search WorkManager.
        lastRecording?.let {
            transcribeRecording(it, onMessage)
            return
        }
        scope.launch {
            // The cached info is used only if it failed. Otherwise this waits on the tag query and
            // takes the first FAILED item, and an exception from the query yields null.
            val lastWorkInfo = lastWorkInfo?.takeIf { it.state == WorkInfo.State.FAILED } ?: runCatching {
                WorkManager.getInstance(application)
                    .getWorkInfosByTag("transcription")
                    .get()
                    .firstOrNull { it.state == WorkInfo.State.FAILED }
            }.getOrNull()
            
            if (lastWorkInfo == null) {
                onMessage("No transcription is available to retry.")
                return@launch
            }
            // The recording id is taken from the work's "transcription_<id>" tag
            val recordingId = lastWorkInfo.tags.firstOrNull { 
                it.startsWith("transcription_") && it != "transcription" 
            }?.substringAfter("transcription_")?.toLongOrNull() ?: -1L
            
            if (recordingId < 0L) {
                onMessage("No transcription is available to retry.")
                return@launch
            }

            // Retries always target BASE_EN with VOCAB_FI.
            val workRequest = OneTimeWorkRequestBuilder<TranscriptionWorker>()
                .addTag("transcription")
                .addTag("transcription_${recordingId}")
                .setInputData(workDataOf(
                    "recording_id" to recordingId,
                    "model_name" to "BASE_EN",
                    "vocab_name" to "VOCAB_FI",
                ))
                .build()
            
            currentWorkId = workRequest.id
            WorkManager.getInstance(application).enqueue(workRequest)
            onMessage("Transcription retry started in background.")
        }
    }

    /**
     * A null workInfo means no tagged work was found, so it maps to Idle. BLOCKED falls into the
     * empty branch and keeps the previous state.
     */
    private fun updateState(workInfo: WorkInfo?) {
        if (workInfo != null) lastWorkInfo = workInfo
        when (workInfo?.state) {
            WorkInfo.State.ENQUEUED -> _state.value = TranscriptionState.Loading(0f)
            WorkInfo.State.RUNNING -> {
                // The worker reports progress under the key "progress"; when it is absent the
                // value reads as 0.
                val progress = workInfo.progress.getFloat("progress", 0f)
                _state.value = TranscriptionState.Transcribing(progress)
            }
            WorkInfo.State.SUCCEEDED -> _state.value = TranscriptionState.Idle
            WorkInfo.State.FAILED -> {
                // The worker's output key "error" supplies the message, with a generic text when
                // it is missing.
                val error = workInfo.outputData.getString("error") ?: "Transcription failed."
                _state.value = TranscriptionState.Error(error)
            }
            WorkInfo.State.CANCELLED -> _state.value = TranscriptionState.Idle
            null -> _state.value = TranscriptionState.Idle
            else -> {}
        }
    }
}
