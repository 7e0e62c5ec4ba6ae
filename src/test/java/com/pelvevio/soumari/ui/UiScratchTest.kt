package com.pelvevio.soumari.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.pelvevio.soumari.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class UiScratchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun scratch() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                Thread.sleep(sizeInBytes / 2 * 1000L / 48_000)
                return sizeInBytes
            }
        })
        rule.onNodeWithContentDescription("Record").performClick()
        waitForText("RECORDING")
        Thread.sleep(1500)
        rule.onNodeWithContentDescription("MARK").performClick()
        rule.onNodeWithContentDescription("MORE").performClick()
        rule.onNodeWithText("Add note").performClick()
        rule.onNodeWithText("Note text").performTextInput("hello note")
        rule.onNodeWithText("Add note").performClick()
        waitForText("note added.")
        println("SCRATCH note")
        rule.onNodeWithContentDescription("STOP").performClick()
        waitForText("Stop recording?")
        rule.onNodeWithText("Stop and save").performClick()
        waitForText("Saved \"")
        println("SCRATCH saved: " + rule.onAllNodesWithText("Saved", substring = true).fetchSemanticsNodes().map { it.config })
        rule.onNodeWithText("Files").performClick()
        waitForText("New Recording")
        rule.onAllNodesWithText("New Recording")[0].performClick()
        waitForText("Export PDF")
        rule.onNodeWithText("Play").performClick()
        rule.onNodeWithText("Trim").performScrollTo().performClick()
        waitForText("Visual Trimmer")
        rule.onNodeWithText("Cancel").performClick()
        waitForText("Files")
        println("SCRATCH files ok")
        rule.onNodeWithText("Bookmarks").performClick()
        waitForText("hello note")
        rule.onNodeWithText("Transcribe").performClick()
        waitForText("Start transcription")
        println("SCRATCH transcribe: " + rule.onRoot().printToString())
        rule.onNodeWithText("Settings").performClick()
        rule.mainClock.advanceTimeBy(20_000)
        rule.onNodeWithText("24-bit").performClick()
        waitForText("Recording quality set to")
        rule.mainClock.advanceTimeBy(20_000)
        rule.onNodeWithText("Factory reset").performScrollTo().performClick()
        waitForText("Erase everything")
        rule.onNodeWithText("Erase everything").performClick()
        waitForText("Factory Reset Complete. All data purged.")
        println("SCRATCH done")
    }
}
