package com.pelvevio.soumari.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import com.pelvevio.soumari.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class UiScratchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun record() {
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
    }

    @Test
    fun d_resetDialog() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Factory reset").performScrollTo().performClick()
        println("SCRATCH d open")
        rule.onNodeWithText("Cancel").performClick()
        println("SCRATCH d ok")
    }

    @Test
    fun e_addCategoryDialog() {
        rule.onNodeWithText("Files").performClick()
        rule.onNodeWithContentDescription("Add").performClick()
        println("SCRATCH e open")
        rule.onNodeWithText("Cancel").performClick()
        println("SCRATCH e ok")
    }
}
