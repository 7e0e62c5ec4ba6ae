package com.pelvevio.soumari.ui

import android.Manifest
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.pelvevio.soumari.MainActivity
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingMarker
import com.pelvevio.soumari.data.RecordingNote
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.SettingsRepository
import com.pelvevio.soumari.data.SoumariDatabase
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.transcribe.useToneMicrophone
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowBiometricPrompt

/** The home screen driven through its controls, as a user taps them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(rule.activity)[RecordingViewModel::class.java]
    private val repository get() = SoumariDatabase.getDatabase(rule.activity.application).let {
        RecordingRepository(it.recordingDao, it.transcriptionDao)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openTab(tab: SoumariTab) = rule.onNodeWithText(tab.name).performClick()

    /** The texts of the composition under a view, read straight from its semantics. */
    private fun composeTexts(view: View): List<String> {
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        return (view as? RootForTest)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
            ?: (view as? ViewGroup)?.children?.flatMap { composeTexts(it) }?.toList().orEmpty()
    }

    private fun startRecording() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        useToneMicrophone(48_000, 0f)
        rule.onNodeWithContentDescription("Record").performClick()
        waitForText("RECORDING")
    }

    // MARK, a typed marker and a note made while recording are saved on the recording.
    @Test
    fun markersAndNotesAreSavedOnTheRecording() {
        startRecording()
        rule.onNodeWithContentDescription("MARK").performClick()
        rule.onNodeWithContentDescription("MORE").performClick()
        rule.onNodeWithText("Add typed marker").performClick()
        rule.onNodeWithText("Marker type").performTextInput("Chorus")
        rule.onNodeWithText("Add marker").performClick()
        rule.onNodeWithContentDescription("MORE").performClick()
        rule.onNodeWithText("Add note").performClick()
        rule.onNodeWithText("Note text").performTextInput("Good take")
        rule.onNodeWithText("Add note").performClick()
        rule.onNodeWithContentDescription("STOP").performClick()
        if (rule.onAllNodesWithText("Stop and save").fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText("Stop and save").performClick()
        }
        val mine = { r: Recording -> r.notes.any { it.text == "Good take" } }
        rule.waitUntil(10_000) { runBlocking { repository.allRecordings.first() }.any(mine) }
        val saved = runBlocking { repository.allRecordings.first() }.first(mine)
        assertEquals(listOf("Marker", "Chorus"), saved.typedMarkers.map { it.type })
        assertEquals(2, saved.markers.size)
        assertEquals(listOf("Good take"), saved.notes.map { it.text })
    }

    // The start shows the home screen, and each of the five tabs opens.
    @Test
    fun startShowsHomeAndEachTabOpens() {
        rule.onNodeWithText("READY").assertExists()
        rule.onNodeWithText("RECENT RECORDINGS").assertExists()
        val content = mapOf(
            SoumariTab.Files to "Search",
            SoumariTab.Bookmarks to null,
            SoumariTab.Transcribe to "Models",
            SoumariTab.Settings to "Recording format",
            SoumariTab.Recorder to "READY",
        )
        content.forEach { (tab, text) ->
            openTab(tab)
            rule.onNodeWithText(tab.name).assertIsSelected()
            text?.let { rule.onNodeWithText(it).assertExists() }
        }
    }

    // The lock in MORE takes PAUSE, STOP and MARK out of reach and says so; keep screen awake
    // holds the window on while the recording runs, and no longer.
    @Test
    fun lockFromMoreDisablesTransport() {
        val keptOn = { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        rule.onNodeWithContentDescription("MORE").performClick()
        rule.onNodeWithText("Keep screen awake").performClick()
        waitForText("Screen will stay awake during recording.")
        assertFalse(keptOn())
        startRecording()
        rule.waitUntil(5_000) { keptOn() }
        try {
            rule.onNodeWithContentDescription("MORE").performClick()
            rule.onNodeWithText("Lock controls").performClick()
            waitForText("Recording controls locked. Open MORE to unlock.")
            listOf("PAUSE", "STOP", "MARK").forEach {
                rule.onNodeWithContentDescription(it).assertHasNoClickAction()
            }
        } finally {
            viewModel.stopRecording()
            rule.waitUntil(10_000) { !viewModel.isRecording.value }
        }
        rule.waitUntil(5_000) { !keptOn() }
    }

    // Typing in Search and picking a category chip narrow the Files list.
    @Test
    fun searchAndCategoryFilterNarrowFiles() {
        runBlocking {
            repository.insertRecording(Recording(0, "Alpha talk", "/tmp/a.flac", 1_000L, 5_000L, "Work"))
            repository.insertRecording(Recording(0, "Beta walk", "/tmp/b.flac", System.currentTimeMillis(), 5_000L, "Field"))
            repository.insertRecording(Recording(0, "Gamma talk", "/tmp/c.flac", 3_000L, 5_000L, "Work"))
        }
        openTab(SoumariTab.Files)
        waitForText("Beta walk")

        rule.onNodeWithText("Search").performTextInput("talk")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Beta walk").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Alpha talk").assertExists()
        rule.onNodeWithText("Gamma talk").assertExists()
        // The Transcribe tab and RECENT RECORDINGS (the newest three) list every recording, whatever the Files filter.
        openTab(SoumariTab.Transcribe)
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Beta walk")) }.isSuccess }
        openTab(SoumariTab.Recorder)
        waitForText("Beta walk")
        openTab(SoumariTab.Files)

        rule.onNodeWithText("talk").performTextClearance()
        rule.onNodeWithText("Field").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Alpha talk").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Beta walk").assertExists()
        rule.onNodeWithText("Gamma talk").assertDoesNotExist()

        // The card's gain slider shows the gain applied, in the range the player takes.
        viewModel.updatePlaybackGain(6f)
        rule.onNodeWithText("Beta walk").performClick()
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(6f, 0f..24f))).assertExists()

        // After a delete, the row left keeps its own name in its rename field.
        rule.onNodeWithContentDescription("Manage").performClick()
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription("Rename").performClick()
        rule.onNode(hasSetTextAction() and hasText("Work")).assertExists()
    }

    // A refused download says so on every tap, not only the first.
    @Test
    fun refusedDownloadSaysSoOnEveryTap() {
        openTab(SoumariTab.Transcribe)
        repeat(2) {
            rule.onAllNodesWithText("Download")[0].performClick()
            waitForText("Network access is disabled in Settings.")
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Network access is disabled in Settings.").fetchSemanticsNodes().isEmpty() }
        }
    }

    // A recording's title and category are edited; deleting it removes its file and transcriptions.
    @Test
    fun editAndDeleteRecording() {
        val file = File(rule.activity.filesDir, "talk.flac").apply { writeText("audio") }
        val id = runBlocking {
            repository.insertRecording(Recording(0, "Talk", file.path, 1_000L, 5_000L, "Default")).also {
                repository.insertTranscription(Transcription(recordingId = it, text = "hello"))
            }
        }
        val edited = runBlocking { repository.getRecordingById(id)!! }.copy(title = "Renamed", category = "Work")
        viewModel.updateRecording(edited)
        rule.waitUntil(5_000) { runBlocking { repository.getRecordingById(id) }?.title == "Renamed" }
        assertEquals("Work", runBlocking { repository.getRecordingById(id) }!!.category)

        viewModel.deleteRecording(edited)
        rule.waitUntil(5_000) { runBlocking { repository.getRecordingById(id) } == null && !file.exists() }
        assertNull(runBlocking { repository.getTranscriptionByRecordingId(id) })
    }

    // Markers and notes of all recordings, the newest first; a tap plays its recording from
    // there, also while that or another recording is paused.
    @Test
    fun bookmarksNewestFirstAndTapPlaysFromThere() {
        // One second of a constant level per recording, fed to the player through the codec shadows.
        val paths = listOf("o" to 1000, "n" to 2000).associate { (name, level) ->
            val file = File(rule.activity.filesDir, "$name.flac").apply { writeBytes(byteArrayOf(0)) }
            val pcm = ByteArray(48_000 * 2) { if (it % 2 == 0) level.toByte() else (level shr 8).toByte() }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createAudioFormat("audio/flac", 48_000, 1), pcm)
            name to file.path
        }
        runBlocking {
            repository.insertRecording(
                Recording(0, "Older", paths.getValue("o"), 1_000_000L, 1_000L, "Default", typedMarkers = listOf(RecordingMarker(200L, "Old marker"))),
            )
            repository.insertRecording(
                Recording(0, "Newer", paths.getValue("n"), 2_000_000L, 1_000L, "Default", notes = listOf(RecordingNote(500L, "New note"))),
            )
        }
        openTab(SoumariTab.Bookmarks)
        waitForText("Old marker")
        waitForText("New note")
        val newTop = rule.onNodeWithText("New note").fetchSemanticsNode().boundsInRoot.top
        val oldTop = rule.onNodeWithText("Old marker").fetchSemanticsNode().boundsInRoot.top
        assertTrue("newest bookmark comes first", newTop < oldTop)

        val speaker = CopyOnWriteArrayList<Byte>()
        // The speaker takes its samples in real time, as a device's blocking write does.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> speaker.addAll(data.toList()); Thread.sleep(data.size / 96L) }
        ShadowAudioTrack.addAudioDataListener(listener)
        // Plays the older recording, pauses it past 300 ms, taps the bookmark and returns the levels
        // that reach the speaker after the tap.
        fun pauseOlderThenTap(bookmark: String, samples: Int): List<Int> {
            val older = runBlocking { repository.allRecordings.first() }.first { it.title == "Older" }
            speaker.clear()
            viewModel.togglePlayback(older)
            rule.waitUntil(10_000) { speaker.size >= 300 * 96 }
            viewModel.togglePlayback(older)
            rule.waitUntil(10_000) { !viewModel.playbackState.value.isPlaying }
            // What was on its way to the speaker when the pause came has arrived once the size holds.
            var size = -1
            while (size != speaker.size) { size = speaker.size; Thread.sleep(200) }
            speaker.clear()

            rule.onNodeWithText(bookmark).performClick()
            rule.waitUntil(10_000) { speaker.size >= samples * 2 && !viewModel.playbackState.value.isPlaying }
            return speaker.toByteArray().toList().chunked(2).map { (lo, hi) -> (lo.toInt() and 0xff) or (hi.toInt() shl 8) }
        }
        try {
            // From 500 ms on: 24,000 samples of the newer recording's level.
            val newer = pauseOlderThenTap("New note", 24_000)
            assertEquals(setOf(2000), newer.toSet())
            assertEquals(24_000, newer.size)
            // From 200 ms on: 38,400 samples of the paused recording itself.
            val older = pauseOlderThenTap("Old marker", 38_400)
            assertEquals(setOf(1000), older.toSet())
            assertEquals(38_400, older.size)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    // With the lock on, the home screen stays hidden until the biometric prompt succeeds, and
    // a new start composes none of it before the stored setting is read.
    @Test
    fun biometricLockHidesHomeUntilPromptSucceeds() {
        try {
            viewModel.updateBiometricEnabled(true)
            waitForText("Soumari is locked")
            rule.onNodeWithText(SoumariTab.Recorder.name).assertDoesNotExist()

            rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                ShadowBiometricPrompt.getCurrentPrompt() != null
            }
            rule.onNodeWithText(SoumariTab.Recorder.name).assertDoesNotExist()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            shadowOf(Looper.getMainLooper()).idle()

            waitForText(SoumariTab.Recorder.name)
            rule.onNodeWithText("Soumari is locked").assertDoesNotExist()

            // A new start: its first layout, made as the window is shown, holds nothing of the home screen.
            val start = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume()
            val decor = start.get().window.decorView
            var firstFrame: List<String>? = null
            decor.viewTreeObserver.addOnGlobalLayoutListener { if (firstFrame == null) firstFrame = composeTexts(decor) }
            start.visible()
            assertTrue(firstFrame!!.none { it == SoumariTab.Recorder.name || it == "READY" })
            rule.waitUntil(10_000) { "Soumari is locked" in composeTexts(decor) }
        } finally {
            runBlocking { SettingsRepository(rule.activity.application).setBiometricEnabled(false) }
        }
    }
}
