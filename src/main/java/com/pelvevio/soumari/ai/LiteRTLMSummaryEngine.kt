/*
 * Runs a local LiteRT-LM model on the CPU to turn transcript text into either a three-part summary
 * or a speaker-labelled transcript. Both public calls build a prompt and pass it to generate on
 * the Default dispatcher. generate loads the engine lazily, streams the reply from a fresh
 * conversation and returns the trimmed text. It publishes progress through state, and it returns
 * an empty string instead of throwing on any failure except cancellation.
 */
package com.pelvevio.soumari.ai

import android.content.Context
import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class LiteRTLMSummaryEngine(
    private val context: Context,
    private val modelPath: String
) : SummaryEngine {

    /**
     * Only generate writes this; callers see the read-only state view, which stays Idle until the
     * first call.
     */
    private val _state = MutableStateFlow<SummaryState>(SummaryState.Idle)
    override val state: StateFlow<SummaryState> = _state.asStateFlow()

    override fun isSupported(): Boolean = true

    private var engine: Engine? = null

    override suspend fun summarize(text: String): String = withContext(Dispatchers.Default) {
        val prompt = """
                You are a professional assistant. Summarize the following transcript into three parts:
                1. Key Takeaways (bullet points)
                2. Action Items (if any)
                3. A one-sentence summary.

                Transcript:
                $text
            """.trimIndent()

        // The raw text goes along so generate can reject blank input, since the wrapping prompt
        // itself is never blank.
        generate(text, prompt, "AI generated an empty summary.")
    }

    suspend fun detectSpeakers(text: String): String = withContext(Dispatchers.Default) {
        val prompt = """
                Identify changes of speaker in the transcript below.
                Return only the complete transcript with each turn prefixed "Speaker 1:", "Speaker 2:", and so on.
                Preserve every spoken detail. Do not summarize or add commentary.
                If only one speaker is evident, label the entire text "Speaker 1:".

                Transcript:
                $text
            """.trimIndent()

        generate(text, prompt, "AI generated an empty speaker transcript.")
    }

    private suspend fun generate(
        text: String,
        prompt: String,
        emptyResultMessage: String
    ): String {
        return try {
            // This is set on every call, even when the engine is already loaded, so observers see
            // this step first each time.
            _state.value = SummaryState.LoadingModel

            if (engine == null) {
                val modelFile = File(modelPath)
                if (!modelFile.exists()) {
                    _state.value = SummaryState.Error("Model file not found at $modelPath")
                    // Returning here leaves engine null, so the next call checks for the file
                    // again.
                    return ""
                }

                // Create a dedicated cache directory for the engine
                val cacheDir = File(context.cacheDir, "litertlm_cache")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }

                val config = EngineConfig(
                    modelPath = modelPath,
                    backend = Backend.CPU(),
                    cacheDir = cacheDir.absolutePath,
                    // Prompt and reply share this budget, so it leaves room for a long transcript.
                    maxNumTokens = 4096
                )
                // Only keep the engine once it has been initialized successfully
                val newEngine = Engine(config)
                newEngine.initialize()
                engine = newEngine
            }

            // Both progress values are fixed steps set before any token arrives, and streaming
            // reports no further progress.
            _state.value = SummaryState.Generating(0.2f)

            val result = StringBuilder()
            _state.value = SummaryState.Generating(0.5f)

            // This check runs only after loading, so blank input on a first call still loads the
            // model before the error is set.
            if (text.isBlank()) {
                _state.value = SummaryState.Error("Input text is empty.")
                return ""
            }

            // Each call opens a new conversation, and use closes it once the stream ends or fails,
            // so no context carries over between calls.
            engine?.createConversation()?.use { conversation ->
                conversation.sendMessageAsync(prompt).collect { token ->
                    result.append(token)
                }
            }

            val summary = result.toString().trim()
            // An empty string is returned here just as for failures, so only state shows which
            // error occurred.
            if (summary.isEmpty()) {
                _state.value = SummaryState.Error(emptyResultMessage)
            } else {
                _state.value = SummaryState.Success(summary)
            }
            summary

        } catch (e: Exception) {
            // A cancelled caller's coroutine ends with its CancellationException, as usual.
            if (e is CancellationException) throw e
            Log.e("LiteRTLM", "Summarization failed", e)
            _state.value = SummaryState.Error(e.message ?: "AI Generation failed")
            ""
        }
    }

    /**
     * Releases the loaded model; the next call loads it again.
     */
    fun close() {
        engine?.close()
        engine = null
    }
}
