package com.pelvevio.soumari.transcribe

import android.app.Application
import com.pelvevio.soumari.data.Recording
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The rules of MelSpectrogram, WhisperVocab.decode and the engine's repeated-segment filter.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WhisperRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val words = listOf("<|endoftext|>", "Hello", "Ġworld", ".", "One", "Ġtwo", "Ġthree", "<|notimestamps|>")

    @Test
    fun melSpectrogramShapeScaleAndLoadedFilters() {
        val mel = MelSpectrogram()
        val silence = mel.calculate(FloatArray(16_000))
        assertEquals(80, silence.size)
        assertEquals(3000, silence[0].size)
        // Silence is log10(1e-10) = -10 everywhere, scaled to (-10 + 4) / 4.
        assertTrue(silence.all { row -> row.all { it == -1.5f } })

        // Filters from the vocabulary file replace the computed ones: only filter 5 sees 1 kHz
        // (bin 25 of 40 Hz), so a 1 kHz tone is loudest there; the range is at most 8 / 4 = 2.
        val filters = Array(80) { FloatArray(201) }.also { it[5][25] = 1f }
        val vocab = File(context.filesDir, "vocab.bin").also { writeVocabFile(it, words, filters) }
        assertTrue(mel.loadFilters(vocab))
        val tone = mel.calculate(FloatArray(16_000 * 30) { sin(2 * PI * 1000 * it / 16_000).toFloat() })
        val frame = 1500
        assertEquals(5, (0 until 80).maxByOrNull { tone[it][frame] })
        val all = tone.flatMap { it.asList() }
        assertTrue(all.max() - all.min() <= 2.0001f)
    }

    @Test
    fun vocabDecodeDropsSpecialAndUnknownTokens() {
        val vocab = WhisperVocab()
        assertTrue(vocab.load(File(context.filesDir, "vocab.bin").also { writeVocabFile(it, words) }))
        assertEquals("Hello world.", vocab.decode(intArrayOf(7, 1, 2, 3, 0, 0, 999)))
        assertEquals("One two three", vocab.decode(intArrayOf(4, 5, 6)))
    }

    @Test
    fun repeatedShortSegmentsAreDroppedAndLongerOnesKept() = runBlocking {
        // 95 s: windows at 0, 30, 60 and 90 s (5 s left >= 1.5 s). No signatures and INT64 output,
        // so the engine falls back to plain positional inference.
        val model = File(context.filesDir, "model.tflite").also {
            writeModelFile(it, """
                input FLOAT32 1 80 3000
                output INT64 1 448
                tokens 7 1 2 3 0
                tokens 7 1 2 3 0
                tokens 4 5 6 0
                tokens 4 5 6 0
                """)
        }
        val vocab = File(context.filesDir, "vocab.bin").also { writeVocabFile(it, words) }
        val audio = File(context.filesDir, "long.flac").also { addRecordingAudio(it, 95) }
        val engine = WhisperEngineTFLite(context, model, vocab)
        val text = engine.transcribe(Recording(title = "Long", filePath = audio.path, timestamp = 1, durationMs = 95_000, category = ""))
        assertEquals("Hello world. One two three One two three", text)
        assertEquals(TranscriptionState.Success(text), engine.state.value)
        engine.cancel()
    }
}
