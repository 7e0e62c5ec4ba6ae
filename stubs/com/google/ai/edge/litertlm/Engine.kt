// Stand-in for LiteRT-LM (com.google.ai.edge.litertlm:litertlm-android), whose natives load on
// Android only. It has just the members LiteRTLMSummaryEngine calls and runs no language model:
// initialize() checks the model file, and a conversation answers from the text it is sent, in
// word-sized parts, within maxNumTokens (words stand in for tokens). A prompt that asks for
// "Speaker 1:" labels gets its transcript labelled as one speaker; any other prompt gets the first
// sentences of its transcript as key takeaways and a one-sentence summary.
package com.google.ai.edge.litertlm

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

sealed class Backend {
    class CPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val cacheDir: String? = null,
    val maxNumTokens: Int? = null,
)

class Message(private val text: String) {
    override fun toString(): String = text
}

class Engine(private val engineConfig: EngineConfig) : AutoCloseable {
    private var initialized = false

    fun initialize() {
        val modelFile = File(engineConfig.modelPath)
        if (!modelFile.isFile || modelFile.length() == 0L) {
            throw IllegalStateException("Failed to load model from ${engineConfig.modelPath}")
        }
        initialized = true
    }

    fun createConversation(): Conversation {
        check(initialized) { "Engine is not initialized." }
        return Conversation(engineConfig.maxNumTokens ?: DEFAULT_MAX_NUM_TOKENS)
    }

    override fun close() {
        initialized = false
    }

    private companion object {
        const val DEFAULT_MAX_NUM_TOKENS = 4096
    }
}

class Conversation internal constructor(private val maxNumTokens: Int) : AutoCloseable {
    private var open = true

    fun sendMessageAsync(message: String): Flow<Message> = flow {
        check(open) { "Conversation is closed." }
        val inputTokens = message.split(Regex("\\s+")).count { it.isNotEmpty() }
        if (inputTokens >= maxNumTokens) {
            throw IllegalArgumentException("Input token ids are too long: $inputTokens >= $maxNumTokens")
        }
        val transcript = message.substringAfterLast("Transcript:").trim()
        val reply = if (message.contains("\"Speaker 1:\"")) {
            "Speaker 1: $transcript"
        } else {
            val sentences = transcript.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
            "Key Takeaways:\n" + sentences.take(3).joinToString("") { "- $it\n" } +
                "Action Items: none\nSummary: ${sentences.firstOrNull().orEmpty()}"
        }
        // Each part is one word with the whitespace before it, cut off where the budget ends.
        Regex("\\s*\\S+").findAll(reply).take(maxNumTokens - inputTokens).forEach { emit(Message(it.value)) }
    }

    override fun close() {
        open = false
    }
}
