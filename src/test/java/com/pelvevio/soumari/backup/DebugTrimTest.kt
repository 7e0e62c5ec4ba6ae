package com.pelvevio.soumari.backup

import android.media.MediaFormat
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.pelvevio.soumari.MainActivity
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.RecordingViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedExtractorShadow::class])
class DebugTrimTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun trim() {
        ShadowLog.stream = System.out
        val vm = ViewModelProvider(rule.activity)[RecordingViewModel::class.java]
        val app = rule.activity.application
        val file = File(app.filesDir, "recordings/a.flac").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        val pcm = ByteArray(4 * 32_000) { (it / 7).toByte() }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), MediaFormat.createAudioFormat("audio/flac", 16_000, 1), pcm)
        val rec = Recording(title = "A", filePath = file.absolutePath, timestamp = 1L, durationMs = 4000L, category = "W")
        val id = runBlocking { vm.repository.insertRecording(rec) }
        println("DBG inserted $id")
        vm.applyTrim(rec.copy(id = id), 1000, 3000)
        println("DBG applyTrim called")
        for (i in 0 until 20) {
            Thread.sleep(500)
            rule.waitForIdle()
            println("DBG $i progress=${vm._trimProgress.value} err=${vm._uiError.value} files=${file.parentFile!!.list()!!.toList()}")
        }
        println("DBG rows " + runBlocking { vm.repository.allRecordings.first() }.map { it.title })
        var trimmed: Recording? = null
        rule.waitUntil(5000) { trimmed = runBlocking { vm.repository.allRecordings.first() }.firstOrNull { it.title == "A (Trimmed)" }; println("DBG cond ${trimmed?.title} ${vm.trimmingRecording.value}"); trimmed != null }
        println("DBG waitUntil ok")
        vm.recorder.stop(); println("DBG recorder stopped")
        val db = com.pelvevio.soumari.data.SoumariDatabase.getDatabase(app)
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) { com.pelvevio.soumari.ui.clearAllDatabaseTables(db) }
        println("DBG cleared")
        val settings = com.pelvevio.soumari.data.SettingsRepository(app)
        runBlocking { settings.setBatterySaverMode(false); settings.setUiRefreshRate(0) }
        println("DBG settings")
    }
}
