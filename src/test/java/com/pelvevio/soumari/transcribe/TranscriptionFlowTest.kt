/*
 * Runs a recording through the transcription path end to end on a Robolectric device: it writes a
 * fake model and vocabulary under filesDir/models, points their expected digests at those files,
 * and restores the digests and the database afterwards. The main test enqueues work through
 * TranscriptionDelegate and polls WorkManager by the "transcription" tag. It then checks the
 * delegate's state and the saved Transcription row, and edits and deletes that row. The second
 * test removes the vocabulary to show the delegate refuses before it enqueues anything.
 */
package com.pelvevio.soumari.transcribe

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.SoumariDatabase
import com.pelvevio.soumari.ui.TranscriptionDelegate
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// TranscriptionDelegate -> WorkManager -> TranscriptionWorker -> WhisperEngineTFLite
// -> Transcription row, then editing and deleting the transcript.
@RunWith(RobolectricTestRunner::class)
class TranscriptionFlowTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failed child from cancelling the delegate's other coroutines, and
     * Dispatchers.Default runs them off the thread that runBlocking holds.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Digests in force before setUp, keyed by model, so tearDown can put each one back.
     */
    private val oldDigests = mutableMapOf<WhisperModel, String>()
    private lateinit var repository: RecordingRepository

    @Before
    fun setUp() {
        // Robolectric starts no manifest providers, so androidx.startup's WorkManager set-up of a
        // device's process start doesn't happen here; the test WorkManager stands in for it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val models = File(context.filesDir, "models")
        // The stand-in model answers "Hello world." for each 30 s window.
        writeModelFile(
            File(models, WhisperModel.BASE_EN.modelName), """
            input FLOAT32 1 80 3000
            output INT32 1 448
            signature serving_transcribe
            tokens 5 1 2 4 0
            """, size = 70_000_000
        )
        // In this list, the model's tokens 5 1 2 4 0 index to <|startoftranscript|>, Hello,
        // Ġworld, . and <|endoftext|>.
        writeVocabFile(File(models, WhisperModel.VOCAB_FI.modelName), listOf("<|endoftext|>", "Hello", "Ġworld", "Ġagain", ".", "<|startoftranscript|>"))
        // Test-only: these files count as the published ones; the app's size and digest checks run.
        for (model in listOf(WhisperModel.BASE_EN, WhisperModel.VOCAB_FI)) {
            // setExpectedSha256 returns the digest it replaces, and that value is kept for
            // tearDown.
            oldDigests[model] = setExpectedSha256(model, sha256Hex(File(models, model.modelName)))
        }
        val db = SoumariDatabase.getDatabase(context)
        repository = RecordingRepository(db.recordingDao, db.transcriptionDao)
    }

    @After
    fun tearDown() {
        scope.cancel()
        // Puts back the digests saved in setUp so later test classes check against the published
        // ones.
        oldDigests.forEach { (model, sha) -> setExpectedSha256(model, sha) }
        SoumariDatabase.getDatabase(context).close()
        // Nulls the static INSTANCE by reflection so that the next test's getDatabase call does
        // not find the closed database there.
        SoumariDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Polls until exactly count items under the tag are finished, then returns the last snapshot
     * it read. Finished items stay listed, so counts add up across enqueues in one test.
     */
    private fun finishedWork(count: Int): List<WorkInfo> {
        var infos = emptyList<WorkInfo>()
        waitUntil("$count finished transcription work items") {
            infos = WorkManager.getInstance(context).getWorkInfosByTag("transcription").get()
            infos.count { it.state.isFinished } == count
        }
        return infos
    }

    @Test
    fun recordingIsTranscribedRetriedEditedAndDeleted() = runBlocking {
        val audio = File(context.filesDir, "recordings/talk.flac").apply { parentFile?.mkdirs(); writeBytes(ByteArray(1024)) }
        val id = repository.insertRecording(Recording(title = "Talk", filePath = audio.path, timestamp = 1L, durationMs = 3_000L, category = "Work"))
        val recording = repository.getRecordingById(id)!!
        val delegate = TranscriptionDelegate(context, WhisperModelManager(context), scope)
        val messages = mutableListOf<String>()

        // No decodable audio yet: the work fails and the delegate shows the worker's error.
        delegate.transcribeRecording(recording) { messages += it }
        // The start message arrives as soon as the work is enqueued, before any work result
        // exists.
        assertEquals(listOf("Transcription started in background."), messages)
        assertEquals(WorkInfo.State.FAILED, finishedWork(1).single().state)
        waitUntil("error state") { delegate.state.value is TranscriptionState.Error }
        // A failed run leaves no transcription row behind.
        assertNull(repository.getTranscriptionByRecordingId(id))

        // With the audio in place, retry runs the failed recording again and the row is saved.
        addRecordingAudio(audio, 3)
        delegate.retryLastTranscription { messages += it }
        // The failed item still counts, which makes two finished items after the retry, and one of
        // them must have succeeded.
        assertTrue(finishedWork(2).any { it.state == WorkInfo.State.SUCCEEDED })
        val saved = repository.getTranscriptionByRecordingId(id)!!
        assertEquals("Hello world.", saved.text)
        assertEquals("Whisper Base multilingual (Multilingual vocabulary)", saved.modelName)
        // The delegate's state follows the newest work item, so it leaves the earlier Error once
        // the retry succeeds.
        waitUntil("idle state after the newest work succeeded") { delegate.state.value == TranscriptionState.Idle }

        // Edit, then delete.
        repository.insertTranscription(saved.copy(text = "Hello, edited world."))
        // The copy keeps the saved row's keys, so the insert acts as an edit and the lookup
        // returns the new text.
        assertEquals("Hello, edited world.", repository.getTranscriptionByRecordingId(id)!!.text)
        repository.deleteTranscription(repository.getTranscriptionByRecordingId(id)!!)
        assertNull(repository.getTranscriptionByRecordingId(id))
    }

    @Test
    fun missingModelIsReportedWithoutWork() {
        // Without the vocabulary file, the delegate's readiness check fails before the recording
        // is used, so id 9 and "/none" are never read.
        File(context.filesDir, "models/${WhisperModel.VOCAB_FI.modelName}").delete()
        val delegate = TranscriptionDelegate(context, WhisperModelManager(context), scope)
        val messages = mutableListOf<String>()
        delegate.transcribeRecording(Recording(id = 9, title = "x", filePath = "/none", timestamp = 1, durationMs = 1000, category = "")) { messages += it }
        assertEquals(listOf("Multilingual vocabulary not downloaded. Please visit Transcribe tab."), messages)
        // Refusing the recording enqueues no work under the tag.
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("transcription").get().isEmpty())
    }
}
