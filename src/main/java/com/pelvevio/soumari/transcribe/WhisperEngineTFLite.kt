/*
 * Transcribes a recording on the device with a TensorFlow Lite Whisper model and reports progress
 * through a StateFlow. transcribe builds the interpreter on first use and may load the vocabulary
 * and mel filters from the optional vocab file. It converts the source audio to a cached WAV and
 * walks it in 30-second windows. Each window becomes an 80-bin by 3000-frame mel matrix, is packed
 * into a direct buffer shaped for the model's input, is run through runWhisperInference and
 * runSignatureOrDefault, and is decoded to text. cancel closes the interpreter, so the next
 * transcribe call rebuilds it.
 */
package com.pelvevio.soumari.transcribe

import android.content.Context
import android.util.Log
import com.pelvevio.soumari.data.Recording
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

/**
 * Without a vocabFile on disk, decodeTokens returns a fixed notice instead of recognized text,
 * though inference still runs.
 */
class WhisperEngineTFLite(
    private val context: Context,
    private val modelFile: File,
    private val vocabFile: File? = null
) : TranscriptionEngine {

    /**
     * Created lazily by the first transcribe call and then reused; cancel closes it and sets it
     * back to null.
     */
    private var interpreter: org.tensorflow.lite.Interpreter? = null
    
    /**
     * Moves from Loading(0.1) to Transcribing, with progress clamped to 0.1..0.9, and then to
     * Success or Error; cancel resets it to Idle.
     */
    private val _state = MutableStateFlow<TranscriptionState>(TranscriptionState.Idle)
    override val state: StateFlow<TranscriptionState> = _state.asStateFlow()

    private val melCalculator = MelSpectrogram()
    private val vocab = WhisperVocab()

    /**
     * Runs on Dispatchers.Default because buffer filling and inference are CPU-bound. Problems are
     * returned as strings beginning with "Error:" rather than thrown, except when WAV preparation
     * fails.
     */
    override suspend fun transcribe(recording: Recording): String = withContext(Dispatchers.Default) {
        _state.value = TranscriptionState.Loading(0.1f)
        
        if (interpreter == null) {
            val options = org.tensorflow.lite.Interpreter.Options().apply {
                // Caps the thread count at four; for example, an 8-core device gets 4 threads and
                // a 2-core device gets 2.
                setNumThreads(Runtime.getRuntime().availableProcessors().coerceAtMost(4))
                setUseXNNPACK(false)
            }
            interpreter = org.tensorflow.lite.Interpreter(modelFile, options)
            interpreter?.let { activeInterpreter ->
                Log.d(
                    TAG,
                    "Loaded model input=${activeInterpreter.getInputTensor(0).shape().contentToString()} " +
                        "output=${activeInterpreter.getOutputTensor(0).shape().contentToString()} " +
                        "outputType=${activeInterpreter.getOutputTensor(0).dataType()}"
                )
            }
        }

        // The vocabulary is reloaded on every call while the file exists, and the same file also
        // supplies the mel filter bank.
        vocabFile?.takeIf { it.exists() }?.let { file ->
            if (!vocab.load(file)) {
                Log.e(TAG, "Failed to load vocabulary file: ${file.absolutePath}")
                return@withContext "Error: Vocabulary file is invalid. Please delete and re-download it from the Transcribe tab."
            }
            melCalculator.loadFilters(file)
        }

        val fullResult = StringBuilder()
        val wavFile = createTranscriptionWav(File(recording.filePath))
        // Capped at one hour, which allows at most 120 thirty-second windows.
        val durationMs = recording.durationMs.coerceAtMost(MAX_TRANSCRIPTION_DURATION_MS)
        val windowMs = 30_000L
        val seenSegments = mutableSetOf<String>()
        var processedSegments = 0
        var failedSegments = 0

        try {
            var startMs = 0L
            while (startMs < durationMs) {
                val remainingMs = durationMs - startMs
                // Only trailing windows can be skipped; the first window is always tried. For
                // 61000 ms, windows start at 0 and 30000, and at 60000 only 1000 ms remain, so the
                // loop stops.
                if (startMs > 0L && remainingMs < MIN_TRANSCRIBABLE_SEGMENT_MS) {
                    Log.d(TAG, "Skipping short trailing segment startMs=$startMs remainingMs=$remainingMs")
                    break
                }

                // For example, startMs 30000 of 90000 gives 0.33, while the first window (0.0) is
                // raised to 0.1.
                _state.value = TranscriptionState.Transcribing((startMs.toFloat() / durationMs).coerceIn(0.1f, 0.9f))
                val samples = AudioConverter.decodeWavTo16kHzMono(wavFile, startMs, windowMs)
                if (samples.isEmpty()) break
                processedSegments++

                val mel = melCalculator.calculate(samples)
                // If cancel has cleared the interpreter between windows, the loop ends and the
                // text gathered so far is returned.
                val activeInterpreter = interpreter ?: break
                val inputTensor = activeInterpreter.getInputTensor(0)
                val inputShape = inputTensor.shape()
                // Some exported models expect [frames, mels] instead of [mels, frames]
                val isMelsLast = inputShape.lastOrNull() == 80

                // Sized from the tensor itself; both layouts write 80 × 3000 = 240000 floats,
                // which is 960000 bytes.
                val inputBuffer = ByteBuffer.allocateDirect(inputTensor.numBytes())
                inputBuffer.order(ByteOrder.nativeOrder())

                if (isMelsLast) {
                    for (f in 0 until 3000) {
                        for (m in 0 until 80) {
                            val value = mel[m][f]
                            // NaN and infinite mel values are replaced with -0.5 so that they
                            // never reach the model.
                            inputBuffer.putFloat(if (value.isNaN() || value.isInfinite()) -0.5f else value)
                        }
                    }
                } else {
                    for (m in 0 until 80) {
                        for (f in 0 until 3000) {
                            val value = mel[m][f]
                            inputBuffer.putFloat(if (value.isNaN() || value.isInfinite()) -0.5f else value)
                        }
                    }
                }
                // Resets the position to 0 so the interpreter reads the data from the start.
                inputBuffer.rewind()

                // With no output tensors, the window is counted as processed but produces no text.
                val outputCount = try { interpreter?.outputTensorCount ?: 0 } catch (e: Exception) { 0 }
                if (outputCount > 0) {
                    val segmentTokens = try {
                        runWhisperInference(inputBuffer)
                    } catch (e: RuntimeException) {
                        failedSegments++
                        Log.e(TAG, "Skipping failed transcript segment startMs=$startMs", e)
                        startMs += windowMs
                        continue
                    }

                    val segmentText = decodeTokens(segmentTokens)

                    if (segmentText.isNotEmpty() && hasMeaningfulText(segmentText)) {
                        val normalizedSegment = normalizeSegment(segmentText)
                        // Drops a segment only when it has fewer than three words after
                        // normalization and was seen before. For example, a second "Thank you." is
                        // skipped, but longer repeats are kept.
                        val isLikelyHallucinatedRepeat = normalizedSegment.split(" ").size < 3 &&
                            seenSegments.contains(normalizedSegment)
                        if (!isLikelyHallucinatedRepeat) {
                            if (fullResult.isNotEmpty()) fullResult.append(" ")
                            fullResult.append(segmentText)
                            seenSegments += normalizedSegment
                            Log.d(TAG, "Segment at ${startMs / 1000}s: $segmentText ${describeTokens(segmentTokens)}")
                        } else {
                            Log.w(TAG, "Skipping repeated short segment at ${startMs / 1000}s: $segmentText")
                        }
                    } else {
                        Log.d(TAG, "Silent/Empty segment at ${startMs / 1000}s: text='$segmentText' ${describeTokens(segmentTokens)}")
                    }
                }

                // A recording no longer than one window gets exactly one pass.
                if (durationMs <= windowMs) break
                startMs += windowMs
            }

            val finalResult = fullResult.toString().trim()
            // Error is reported only when some window failed and no text at all was produced;
            // partial failures still end in Success.
            if (failedSegments > 0 && finalResult.isEmpty()) {
                val message = "Transcription failed while running the local Whisper model."
                Log.w(TAG, "$message failedSegments=$failedSegments processedSegments=$processedSegments")
                _state.value = TranscriptionState.Error(message)
                return@withContext "Error: $message"
            }
            // An empty result without failures is still reported as Success with an empty string.
            if (finalResult.isEmpty() && durationMs > 0L) {
                Log.w(TAG, "Transcription produced no text for recording ${recording.id} (${durationMs}ms)")
            }
            _state.value = TranscriptionState.Success(finalResult)
            return@withContext finalResult

        } finally {
            // Removes the temporary WAV on every exit from the try block, including exceptions.
            wavFile.delete()
        }
    }

    private fun runWhisperInference(inputBuffer: ByteBuffer): IntArray {
        val activeInterpreter = interpreter ?: return intArrayOf()
        val outputTensor = activeInterpreter.getOutputTensor(0)
        val outputShape = outputTensor.shape()
        // Uses the last output dimension when it is above 1, otherwise 448; for example, [1, 448]
        // gives 448, and [1] or an empty shape also gives 448.
        val outputLength = outputShape.lastOrNull()?.takeIf { it > 1 } ?: MAX_OUTPUT_TOKENS

        return when (outputTensor.dataType()) {
            DataType.INT64 -> {
                val outputs = Array(1) { LongArray(outputLength) }
                runSignatureOrDefault(activeInterpreter, inputBuffer, outputs)
                // INT64 token ids are narrowed to Int so that both branches return the same type.
                outputs[0].map { it.toInt() }.toIntArray()
            }
            DataType.INT32 -> {
                val outputs = Array(1) { IntArray(outputLength) }
                runSignatureOrDefault(activeInterpreter, inputBuffer, outputs)
                outputs[0]
            }
            else -> throw IllegalStateException("Unsupported Whisper output tensor type: ${outputTensor.dataType()}")
        }
    }

    /**
     * The cache name includes the source's modification time and size, so changing the source
     * produces a new WAV, while an unchanged source reuses the existing one.
     */
    private fun createTranscriptionWav(sourceFile: File): File {
        val cacheDir = File(context.cacheDir, "transcription_wav")
        cacheDir.mkdirs()
        val outputFile = File(
            cacheDir,
            "${sourceFile.nameWithoutExtension}_${sourceFile.lastModified()}_${sourceFile.length()}.wav"
        )
        // A file no larger than the 44-byte header holds no audio, so it is regenerated.
        if (!outputFile.exists() || outputFile.length() <= WAV_HEADER_SIZE) {
            AudioConverter.decodeFlacToWav(sourceFile, outputFile)
        }
        if (!outputFile.exists() || outputFile.length() <= WAV_HEADER_SIZE) {
            throw IllegalStateException("Could not prepare temporary WAV for transcription.")
        }
        return outputFile
    }

    /**
     * Tries the serving_transcribe signature, then serving_default, then a plain indexed run. It
     * falls back only when the message contains "not found" or "No signature"; any other error
     * propagates.
     */
    private fun runSignatureOrDefault(
        interpreter: org.tensorflow.lite.Interpreter,
        inputBuffer: ByteBuffer,
        output: Any
    ) {
        val inputs = mapOf(SIGNATURE_INPUT_FEATURES to inputBuffer)
        val outputs = mutableMapOf<String, Any>(SIGNATURE_OUTPUT_SEQUENCES to output)

        try {
            // The buffer is rewound before every attempt so each run reads the features from
            // position 0.
            inputBuffer.rewind()
            interpreter.runSignature(inputs, outputs, SIGNATURE_KEY_TRANSCRIBE)
        } catch (e: Exception) {
            val message = e.message ?: ""
            if (!message.contains("not found", ignoreCase = true) &&
                !message.contains("No signature", ignoreCase = true)
            ) {
                throw e
            }

            try {
                inputBuffer.rewind()
                interpreter.runSignature(inputs, outputs, SIGNATURE_KEY_DEFAULT)
            } catch (innerException: Exception) {
                val innerMessage = innerException.message ?: ""
                if (!innerMessage.contains("not found", ignoreCase = true) &&
                    !innerMessage.contains("No signature", ignoreCase = true)
                ) {
                    throw innerException
                }

                inputBuffer.rewind()
                // The indexed run maps the output to tensor index 0 and takes the buffer as its
                // only input.
                interpreter.runForMultipleInputsOutputs(arrayOf(inputBuffer), mapOf(0 to output))
            }
        }
    }

    private fun describeTokens(tokens: IntArray): String {
        val nonZero = tokens.count { it != 0 }
        // Lists at most 16 tokens below 50256 for the log, next to the raw first 24.
        val contentTokens = tokens.filter { it in CONTENT_TOKEN_RANGE }.take(16)
        val head = tokens.take(24).joinToString(prefix = "[", postfix = "]")
        return "count=${tokens.size}, nonZero=$nonZero, contentHead=$contentTokens, head=$head"
    }

    /**
     * For example, "  Thank   you. " becomes "thank you", so case, spacing and punctuation do not
     * defeat the repeat check.
     */
    private fun normalizeSegment(text: String): String =
        text.lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
            .replace(Regex("[\\p{Punct}]"), "")
            .trim()

    /**
     * Requires at least one letter or digit, so segments like "..." count as empty.
     */
    private fun hasMeaningfulText(text: String): Boolean = text.any { it.isLetterOrDigit() }

    /**
     * Checks only whether the file exists now, not whether vocab.load succeeded.
     */
    private fun decodeTokens(tokens: IntArray): String {
        val vFile = vocabFile
        if (vFile != null && vFile.exists()) {
            return vocab.decode(tokens)
        }
        return "Transcription complete, but Vocabulary is not downloaded to display text."
    }

    /**
     * Safe to call when nothing is loaded; a running transcribe loop notices the null interpreter
     * at its next window.
     */
    override fun cancel() {
        interpreter?.close()
        interpreter = null
        _state.value = TranscriptionState.Idle
    }

    private companion object {
        const val TAG = "WhisperEngineTFLite"
        const val WAV_HEADER_SIZE = 44
        const val MAX_OUTPUT_TOKENS = 448
        /**
         * One hour, in milliseconds.
         */
        const val MAX_TRANSCRIPTION_DURATION_MS = 60 * 60 * 1000L
        const val MIN_TRANSCRIBABLE_SEGMENT_MS = 1_500L
        const val SIGNATURE_KEY_TRANSCRIBE = "serving_transcribe"
        const val SIGNATURE_KEY_DEFAULT = "serving_default"
        const val SIGNATURE_INPUT_FEATURES = "input_features"
        const val SIGNATURE_OUTPUT_SEQUENCES = "sequences"
        /**
         * Token ids 0 through 50255, used only for the log summary in describeTokens.
         */
        val CONTENT_TOKEN_RANGE = 0 until 50_256
    }
}
