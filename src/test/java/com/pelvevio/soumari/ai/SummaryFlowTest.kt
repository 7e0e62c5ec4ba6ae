/*
 * Runs summary and speaker detection through RecordingViewModel with an in-memory Room database,
 * then reads the saved Transcription row back to check the results. Whether a summary can be made
 * depends on the Gemma model file on disk and the SHA-256 digest expected for it; the test swaps
 * that digest and tearDown puts it back. A second test checks that model downloads start only
 * after the network-access setting, written through SettingsRepository, has reached the view
 * model.
 */
package com.pelvevio.soumari.ai

import android.app.Application
import androidx.room.Room
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.SettingsRepository
import com.pelvevio.soumari.data.SoumariDatabase
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.recorder.AndroidDiskSpaceProvider
import com.pelvevio.soumari.recorder.PlaybackCacheManager
import com.pelvevio.soumari.recorder.RecordingSessionManager
import com.pelvevio.soumari.recorder.SoumariAudioPlayer
import com.pelvevio.soumari.recorder.SoumariAudioRecorder
import com.pelvevio.soumari.transcribe.ModelStatus
import com.pelvevio.soumari.transcribe.WhisperModel
import com.pelvevio.soumari.transcribe.WhisperModelManager
import com.pelvevio.soumari.transcribe.setExpectedSha256
import com.pelvevio.soumari.transcribe.waitUntil
import com.pelvevio.soumari.ui.RecordingViewModel
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Summaries and speaker labels through the view model: Gemini Nano is absent, so summaries fall
// back to LiteRT-LM (stand-in) on the Gemma model; summary and speaker transcript are saved on the
// transcription.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SummaryFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built on first use and closed in tearDown.
     */
    private val db by lazy { Room.inMemoryDatabaseBuilder(app, SoumariDatabase::class.java).build() }
    private val repository by lazy { RecordingRepository(db.recordingDao, db.transcriptionDao) }
    /**
     * The digest that setExpectedSha256 returned before the test replaced it. It stays null when
     * nothing was replaced, and then tearDown leaves the digest alone.
     */
    private var oldSha: String? = null

    @After
    fun tearDown() {
        oldSha?.let { setExpectedSha256(GemmaModel.GEMMA_1B_EN, it) }
        db.close()
    }

    /**
     * Builds the view model from real collaborators. One recorder goes both to the view model and
     * to RecordingSessionManager, and one PlaybackCacheManager goes both to the player and to the
     * view model. Each call gets a fresh WhisperModelManager unless one is passed in.
     */
    private fun viewModel(models: WhisperModelManager = WhisperModelManager(app)): RecordingViewModel {
        val cache = PlaybackCacheManager(app)
        val recorder = SoumariAudioRecorder()
        return RecordingViewModel(
            app, repository, SettingsRepository(app), recorder, SoumariAudioPlayer(app, cache), Dispatchers.IO,
            File(app.filesDir, "recordings"), models, AndroidDiskSpaceProvider(),
            RecordingSessionManager(recorder), cache
        )
    }

    /**
     * Reads the row again on each call, so polling sees updates written by the view model; the !!
     * fails the test if the row is gone.
     */
    private fun saved(id: Long): Transcription = runBlocking { repository.getTranscriptionByRecordingId(id)!! }

    @Test
    fun summaryAndSpeakersAreSavedThroughLiteRtLm() = runBlocking {
        // The audio path points nowhere, because the summary and speaker steps read only the
        // transcript text.
        val id = repository.insertRecording(Recording(title = "Plan", filePath = "/none.flac", timestamp = 1, durationMs = 1000, category = ""))
        val text = "We ship the recorder on Friday. Anna writes the release notes."
        repository.insertTranscription(Transcription(recordingId = id, text = text))

        // Without Nano and without the Gemma model there is nothing to summarise with.
        val withoutModel = viewModel()
        // The failure is visible only through summaryState, which is polled below.
        withoutModel.summarizeTranscription(saved(id))
        waitUntil("error") { withoutModel.summaryState.value is SummaryState.Error }

        // Test-only: a file of 554,661,243 zero bytes counts as the Gemma model (digest of it).
        RandomAccessFile(File(app.filesDir, "ai_models/gemma3-1b-it-int4.task").apply { parentFile?.mkdirs() }, "rw")
            .use { it.setLength(GemmaModel.GEMMA_1B_EN.sizeBytes) }
        // setExpectedSha256 returns the digest it replaces, and that digest is kept in oldSha for
        // tearDown.
        oldSha = setExpectedSha256(GemmaModel.GEMMA_1B_EN, "406562d9ba2bde12135b1a744c2f318e51550b29b95bc393ec6b9d5f28b05a33")

        // A new view model is made only after the model file and the digest are in place.
        val vm = viewModel()
        vm.summarizeTranscription(saved(id))
        // Polls the database rather than summaryState, so the test waits until the summary is
        // actually saved.
        waitUntil("summary saved") { saved(id).summary != null }
        assertTrue(saved(id).summary!!, saved(id).summary!!.contains("We ship the recorder on Friday."))
        // Saving the summary leaves the transcript text as it was.
        assertEquals(text, saved(id).text)

        vm.detectSpeakers(saved(id))
        waitUntil("speakers saved") { saved(id).speakerTranscript != null }
        // With no speaker change detected, the whole text is given to Speaker 1.
        assertEquals("Speaker 1: $text", saved(id).speakerTranscript)
        // The speaker result is stored beside the summary, not in place of it.
        assertTrue(saved(id).summary != null)
    }

    // The network-access setting reaches the view model, which then lets downloads start.
    @Test
    fun networkSettingLetsModelDownloadsStart() = runBlocking {
        val models = WhisperModelManager(app)
        val vm = viewModel(models)
        // While network access is not allowed, this call leaves the model status at NotDownloaded.
        vm.downloadTranscriptionModel(WhisperModel.VOCAB_FI)
        assertEquals(ModelStatus.NotDownloaded, models.vocabFiStatus.value)

        SettingsRepository(app).setNetworkAccessAllowed(true)
        // The stored setting reaches vm.networkAccessAllowed asynchronously, so the test waits for
        // it before trying again.
        waitUntil("setting in the view model") { vm.networkAccessAllowed.value }
        vm.downloadTranscriptionModel(WhisperModel.VOCAB_FI)
        // Started: without Wi-Fi here it ends at the manager's own check.
        waitUntil("download ran") { models.vocabFiStatus.value == ModelStatus.Error("Wi-Fi is required for model downloads.") }
        SettingsRepository(app).setNetworkAccessAllowed(false)
    }
}
