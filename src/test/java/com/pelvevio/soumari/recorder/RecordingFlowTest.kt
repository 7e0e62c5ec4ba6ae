/*
 * Drives the running app through its RecordingViewModel under Robolectric, with a tone microphone
 * delivering samples in real time. serviceRule creates RecordingService and registers its binder
 * before the compose rule launches MainActivity, so the view model's bind reaches that same
 * service. The single test types a title and adds a category, then records, pauses, visits
 * Settings, resumes and stops. It then checks the saved row and the FLAC file, plays the file back
 * through a captured AudioTrack, and finally deletes the category.
 */
package com.pelvevio.soumari.recorder

import android.Manifest
import android.content.ComponentName
import android.media.MediaFormat
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.pelvevio.soumari.MainActivity
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.RecordingViewModel
import com.pelvevio.soumari.ui.SoumariTab
import com.pelvevio.soumari.transcribe.useToneMicrophone
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Recording and playback through the view model of the running app, with RecordingService
 * created by the platform and bound as the view model binds it; the microphone is a tone in real
 * time.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingFlowTest {
    /**
     * The service built by serviceRule, which the test compares against the view model's recorder
     * and state.
     */
    private lateinit var service: RecordingService

    /**
     * The binder is registered for the service's component, so a bindService call from the app
     * receives this instance's binder.
     */
    private val serviceRule = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            service = Robolectric.buildService(RecordingService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, RecordingService::class.java), service.onBind(null)
            )
        }
    }
    /**
     * Launches MainActivity, whose view model binds the service.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(serviceRule).around(rule)

    /**
     * Turns a timeout into an AssertionError that names the awaited condition.
     */
    private fun waitFor(what: String, condition: () -> Boolean) =
        try { rule.waitUntil(15_000) { condition() } } catch (e: Throwable) { throw AssertionError("not reached: $what", e) }

    /**
     * Lets real time pass while running main-looper work in 100 ms steps, since the microphone
     * only delivers as time goes by.
     */
    private fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    @Test
    fun recordPauseResumeStopThenPlayBack() {
        // This is the activity's own view model, the same one the UI drives.
        val vm = ViewModelProvider(rule.activity)[RecordingViewModel::class.java]
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        useToneMicrophone(48_000, 8000f)
        // Binding is asynchronous, so the test waits until the view model holds the service's
        // recorder.
        waitFor("service bound") { vm.recorder === service.getRecorder() }
        // The title and the new category "Tests" are entered through the UI before recording
        // starts.
        rule.onNodeWithText("Title").performTextReplacement("Tone")
        rule.onNodeWithText("Category").performClick()
        rule.onNodeWithText("+ Add Category").performClick()
        rule.onNodeWithText("Category Name").performTextInput("Tests")
        rule.onNodeWithText("Add").performClick()

        vm.startRecording()
        waitFor("recording") { vm.recordingState.value.isRecording && service.isRecording }
        // Starting to record posts a foreground notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(shadowOf(service).isForegroundStopped)
        pass(1200)
        // The tone's amplitude of 8000 should show as a level above zero.
        waitFor("level shown") { vm.recordingState.value.amplitude > 0f }

        vm.pauseRecording()
        waitFor("paused") { vm.recordingState.value.isPaused && service.isPaused }
        pass(500)
        // The title and category typed before stay through a visit to Settings; STOP saves them.
        rule.onNodeWithText(SoumariTab.Settings.name).performClick()
        rule.onNodeWithText(SoumariTab.Recorder.name).performClick()
        vm.resumeRecording()
        waitFor("resumed") { !vm.recordingState.value.isPaused && !service.isPaused }
        pass(600)
        // STOP opens a confirmation, and "Stop and save" completes it.
        rule.onNodeWithContentDescription("STOP").performClick()
        rule.onNodeWithText("Stop and save").performClick()

        var saved: Recording? = null
        // The row is saved asynchronously, so the repository is polled until a row titled "Tone"
        // appears.
        waitFor("recording row saved") {
            saved = runBlocking { vm.repository.allRecordings.first() }.firstOrNull { it.title == "Tone" }
            saved != null
        }
        val recording = saved!!
        // Stopping also ends the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(service.isRecording)
        assertEquals("Tests", recording.category)
        assertEquals(48000, recording.sampleRate)
        assertEquals(16, recording.bitDepth)
        assertEquals(1, recording.channels)
        // About 1.8 s of recording time; the pause does not count.
        assertTrue("duration ${recording.durationMs}", recording.durationMs in 1200L..2600L)
        val file = File(recording.filePath)
        val bytes = file.readBytes()
        assertEquals("fLaC", String(bytes, 0, 4))
        // More than 48000 bytes is over 0.5 s of 16-bit mono at 48 kHz.
        assertTrue(bytes.size > 48000)

        // The speaker gets the recording's samples.
        val pcm = bytes.copyOfRange(4, bytes.size)
        // The file's PCM is registered for its path so that playback decodes to it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), MediaFormat.createAudioFormat("audio/flac", 48000, 1), pcm)
        val speaker = CopyOnWriteArrayList<Byte>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> speaker.addAll(data.toList()) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            vm.togglePlayback(recording)
            // Playback is done when every byte has reached the speaker and the player has cleared
            // its playing path.
            waitFor("played to the end") { speaker.size == pcm.size && vm.playbackState.value.currentlyPlayingFilePath == null }
            assertArrayEquals(pcm, speaker.toByteArray())
        } finally {
            // Removed even on failure, so later tests do not capture audio.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }

        // Once deleted in Manage Categories, the category added through the dialog is offered no more.
        rule.onNodeWithText(SoumariTab.Files.name).performClick()
        rule.onNodeWithContentDescription("Manage").performClick()
        rule.onNodeWithContentDescription("Delete").performClick()
        // The chip named "Tests" must vanish from the screen once its category is deleted.
        waitFor("category gone") { rule.onAllNodesWithText("Tests").fetchSemanticsNodes().isEmpty() }
    }
}
