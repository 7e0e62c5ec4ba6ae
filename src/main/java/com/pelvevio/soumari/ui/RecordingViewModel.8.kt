package com.pelvevio.soumari.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.ai.GeminiNanoSummaryEngine
import com.pelvevio.soumari.ai.LiteRTLMSummaryEngine
import com.pelvevio.soumari.ai.SummaryState
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingMarker
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.transcribe.WhisperModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

// This file holds one section of the view model class. It covers AI summary and
// speaker detection runs, transcription requests, and marker handling.
// Members used here but declared in other sections:
//   private fun getGemmaManager(): GemmaModelManager
//   repository, transcriptionDelegate, recordingState, currentSummaryEngine,
//   _uiError, _currentMarkers, _currentTypedMarkers
class RecordingViewModel(
    private val application: Application,
) : ViewModel() {

    // State flows
    // ── AI Summary ──────────────────────────────────────────────────────────

    private val _summaryState = MutableStateFlow<SummaryState>(SummaryState.Idle)

    /**
     * Summarize a single [Transcription] using Gemini Nano when available and
     * falling back to LiteRT-LM otherwise.
     */
    fun summarizeTranscription(transcription: Transcription) {
        viewModelScope.launch {
            _summaryState.value = SummaryState.LoadingModel

            val nanoEngine = GeminiNanoSummaryEngine(application)
            // Forward the engine's progress states into the shared flow while the summary runs.
            val nanoProgressJob = launch {
                nanoEngine.summaryState.collect { state -> _summaryState.value = state }
            }
            val nanoSummary = nanoEngine.summarize(transcription.text)
            // Stop mirroring the Nano engine's state before any fallback runs, so its collector
            // cannot overwrite the LiteRT-LM progress written to the same flow.
            nanoProgressJob.cancel()

            // A blank Nano result is treated as unavailable or failed and falls through to
            // LiteRT-LM rather than being saved.
            if (nanoSummary.isNotBlank()) {
                repository.insertTranscription(transcription.copy(summary = nanoSummary))
                _summaryState.value = SummaryState.Success(nanoSummary)
                // Success stays visible for two seconds, then the state returns to Idle so the
                // next run starts clean.
                delay(2.seconds)
                _summaryState.value = SummaryState.Idle
                return@launch
            }

            val modelPath = getGemmaManager().getModelPath()
            // The message goes to both the general UI error and the summary state.
            if (modelPath == null) {
                val message = "Gemini Nano is unavailable and the AI summary model is not downloaded. Visit Transcribe tab."
                _uiError.value = message
                _summaryState.value = SummaryState.Error(message)
                return@launch
            }

            val engine = LiteRTLMSummaryEngine(application, modelPath)
            // Only the LiteRT-LM engine is recorded in currentSummaryEngine; the Nano engine and
            // the speaker-detection engine never are.
            currentSummaryEngine = engine

            val progressJob = launch {
                engine.summaryState.collect { state -> _summaryState.value = state }
            }
            val summary = engine.summarize(transcription.text)
            progressJob.cancel()

            if (summary.isNotBlank()) {
                repository.insertTranscription(transcription.copy(summary = summary))
                _summaryState.value = SummaryState.Success(summary)
                delay(2.seconds)
                _summaryState.value = SummaryState.Idle
            } else if (_summaryState.value !is SummaryState.Error) {
                _summaryState.value = SummaryState.Error("AI generated an empty summary.")
            }
        }
    }

    /**
     * Run speaker diarization on a saved transcription using LiteRT-LM.
     */
    fun detectSpeakers(transcription: Transcription) {
        viewModelScope.launch {
            _summaryState.value = SummaryState.LoadingModel

            val modelPath = getGemmaManager().getModelPath()
            if (modelPath == null) {
                val message = "Download the AI summary model before running speaker detection."
                _uiError.value = message
                _summaryState.value = SummaryState.Error(message)
                return@launch
            }

            val engine = LiteRTLMSummaryEngine(application, modelPath)
            val progressJob = launch {
                engine.summaryState.collect { state -> _summaryState.value = state }
            }
            val labeledTranscript = engine.detectSpeakers(transcription.text)
            progressJob.cancel()

            if (labeledTranscript.isNotBlank()) {
                // The labeled transcript goes into speakers; the original text is saved unchanged.
                repository.insertTranscription(transcription.copy(speakers = labeledTranscript))
                _summaryState.value = SummaryState.Success(labeledTranscript)
                delay(2.seconds)
                _summaryState.value = SummaryState.Idle
            } else if (_summaryState.value !is SummaryState.Error) {
                _summaryState.value = SummaryState.Error("AI generated an empty speaker transcript.")
            }
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Change which [WhisperModel] the user has selected for transcription.
     */
    fun setSelectedTranscriptionModel(model: WhisperModel) {
        transcriptionDelegate.setSelectedModel(model)
    }

    /**
     * Transcribe a recording using the currently selected transcription model.
     * Delegates transcription to [TranscriptionDelegate].
     */
    fun transcribeRecording(recording: Recording) {
        transcriptionDelegate.transcribeRecording(recording) { error ->
            _uiError.value = error
        }
    }

    fun addMarker() {
        // Calls made while not recording are ignored, with no error shown.
        if (recordingState.value.isRecording) {
            // One duration reading feeds both marker lists, so the plain and typed markers stay at
            // the same timestamp.
            val currentMs = recordingState.value.durationMs
            _currentMarkers.value += currentMs
            _currentTypedMarkers.value += RecordingMarker(currentMs, "Marker")
        }
    }

}
