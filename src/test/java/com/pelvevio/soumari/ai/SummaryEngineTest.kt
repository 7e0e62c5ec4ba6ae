/*
 * Tests the two summary engines directly, with no view model or database. GeminiNanoSummaryEngine
 * reports itself unsupported and fails. LiteRTLMSummaryEngine, given a model file path, summarises
 * and labels speakers. Each engine exposes a state flow, and the tests check that calls leave the
 * matching Success or Error value in it.
 */
package com.pelvevio.soumari.ai

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Summaries and speaker labels at engine level: Gemini Nano is absent here; LiteRT-LM (stand-in)
// summarises and labels.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SummaryEngineTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The 400 appended words make the transcript long, while its first sentence is what the
     * summary is expected to keep.
     */
    private val transcript = "We ship the recorder on Friday. Anna writes the release notes. " +
        (1..400).joinToString(" ") { "word$it" } + "."

    /**
     * Any non-empty file at this path is accepted as the model here; the empty and missing cases
     * are covered in the last test.
     */
    private fun modelFile() = File(context.filesDir, "gemma.task").apply { writeText("weights") }

    @Test
    fun geminiNanoIsUnavailable() = runBlocking {
        val nano = GeminiNanoSummaryEngine(context)
        assertFalse(nano.isSupported())
        assertEquals("", nano.summarize(transcript))
        assertTrue(nano.state.value is SummaryState.Error)
    }

    @Test
    fun liteRtLmSummarisesAndLabelsSpeakersFromTheText() = runBlocking {
        val engine = LiteRTLMSummaryEngine(context, modelFile().absolutePath)
        val summary = engine.summarize(transcript)
        assertTrue(summary, summary.contains("We ship the recorder on Friday."))
        assertEquals(SummaryState.Success(summary), engine.state.value)
        // A one-sentence input also comes back inside its summary, so short text is not rejected.
        assertTrue(engine.summarize("Short talk about budgets.").contains("Short talk about budgets."))

        // detectSpeakers still answers after close, and a second close does not throw.
        engine.close()
        val speakers = engine.detectSpeakers("Hello there. Hi, how are you?")
        assertEquals("Speaker 1: Hello there. Hi, how are you?", speakers)
        engine.close()
    }

    @Test
    fun missingOrEmptyModelGivesErrorState() = runBlocking {
        val missing = LiteRTLMSummaryEngine(context, File(context.filesDir, "none.task").absolutePath)
        assertEquals("", missing.summarize(transcript))
        assertTrue(missing.state.value is SummaryState.Error)

        // A zero-length file is treated like a missing one: the result is empty and the state is
        // Error.
        val emptyFile = File(context.filesDir, "empty.task").apply { writeText("") }
        val empty = LiteRTLMSummaryEngine(context, emptyFile.absolutePath)
        assertEquals("", empty.summarize(transcript))
        assertTrue(empty.state.value is SummaryState.Error)
    }
}
