/*
 * Runs one transcription as a background WorkManager job: it reads a recording id and model name
 * from input data, loads the recording, finds the model and its required vocabulary files, and
 * runs a TFLite Whisper engine on the recording. Usable text is stored as a Transcription and the
 * job succeeds. Every other outcome returns failure, usually with an "error" string in the output
 * data. Progress is reported as 0.3 before transcription and 0.9 after it.
 */
package com.pelvevio.soumari.transcribe

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.SoumariDatabase
import com.pelvevio.soumari.data.Transcription

class TranscriptionWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private companion object {
        const val TAG = "TranscriptionWorker"
    }

    override suspend fun doWork(): Result {
        // -1 is the default used when "recording_id" is absent, and it is treated as invalid
        // below.
        val recordingId = inputData.getLong("recording_id", -1L)
        val modelName = inputData.getString("model_name") ?: return Result.failure()
        
        if (recordingId == -1L) return Result.failure()
        
        val database = SoumariDatabase.getDatabase(applicationContext)
        val repository = RecordingRepository(database.recordingDao, database.transcriptionDao)
        val modelManager = WhisperModelManager(applicationContext)
        
        val recording = repository.getRecordingById(recordingId)
          ?: return Result.failure()
        
        // The enum constant's name must match exactly; an unknown name fails with no error data.
        val model = WhisperModel.entries.find { it.name == modelName }
          ?: return Result.failure()
        val vocab = model.requiredVocabulary()
        val modelFile = modelManager.getModelFile(model)
        val vocabFile = modelManager.getModelFile(vocab)

        if (modelFile == null || vocabFile == null) {
            // For example, a present model with a null vocabulary file yields "Vocabulary is
            // missing or incomplete...".
            val missingPart = when {
                modelFile == null && vocabFile == null -> "Model and vocabulary are"
                modelFile == null -> "Model is"
                else -> "Vocabulary is"
            }
            return Result.failure(workDataOf("error" to "$missingPart missing or incomplete. Download it again from the Transcribe tab."))
        }
        
        val engine = WhisperEngineTFLite(applicationContext, modelFile, vocabFile)
        try {
            setProgress(workDataOf("progress" to 0.3f))
            val text = engine.transcribe(recording)
            setProgress(workDataOf("progress" to 0.9f))

            // Output starting with "Error:" is treated as an error message rather than transcript
            // text; empty text falls through to the no-text messages.
            if (text.isNotEmpty() && !text.startsWith("Error:")) {
                val transcription = Transcription(
                    recordingId = recording.id,
                    text = text,
                    modelName = "${model.displayName} (${vocab.displayName})"
                )
                repository.insertTranscription(transcription)
                return Result.success()
            }
            if (text.startsWith("Error:")) {
                return Result.failure(workDataOf("error" to text))
            }
            Log.w(TAG, "No text generated for recording=${recording.id} model=${model.modelName}")
            val message = when {
                // For example, an 800 ms recording reports "(800ms)" as too short.
                recording.durationMs < 1000L -> "No text generated. The recording is too short (${recording.durationMs}ms)."
                else -> "No text generated. The audio may be too quiet or contain no recognizable speech."
            }
            return Result.failure(workDataOf("error" to message))
        } catch (e: Exception) {
            Log.e(TAG, "Transcription failed for recording=${recording.id} model=${model.modelName}", e)
            // An exception with a null message falls back to generic text.
            return Result.failure(workDataOf("error" to (e.message ?: "Transcription failed")))
        } finally {
            // Releases the model loaded by this run.
            engine.cancel()
        }
    }
}
