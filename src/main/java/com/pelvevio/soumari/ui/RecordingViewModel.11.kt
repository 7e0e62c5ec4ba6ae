package com.pelvevio.soumari.ui

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.SoumariDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part of the RecordingViewModel class. This part holds the factory reset,
// the sharing of a recording and the export actions. The other fields used here are declared
// by the other parts of the class.
class RecordingViewModel(application: Application) : ViewModel() {

    private val application: Application = application

    /** Factory reset: Wipe the DB, delete all audio files and models, and reset the settings */
    fun factoryReset(onComplete: () -> Unit) {
        viewModelScope.launch {
            // 1. Stop any active player or recorder
            recorder.stop()
            // Both are stopped first so nothing is still using the files deleted below.
            player.stop()

            // 2. Clear the database
            val db = SoumariDatabase.getDatabase(application.applicationContext)
            // Room rejects clearAllTables on the main thread, so it runs on the IO dispatcher. The
            // coroutine suspends here until the tables are empty.
            withContext(Dispatchers.IO) {
                db.clearAllTables()
            }

            // 3. Delete all files in recordings directory (recursively)
            recordingsDirectory.deleteRecursively()
            // The recordings directory is recreated so new recordings can be saved. The models
            // directory is not recreated.
            recordingsDirectory.mkdirs()

            // 4. Delete the models directory
            val modelsDir = File(application.filesDir, "models")
            modelsDir.deleteRecursively()

            // 5. Reset the settings
            settingsRepository.setBatterySaverMode(false)
            settingsRepository.setHighPrecisionSeeking(true)
            settingsRepository.setNormalizePlayback(false)
            settingsRepository.setExtremeNormalizePlayback(false)
            settingsRepository.setHighDetailWaveform(false)
            settingsRepository.setUltraHighDetailWaveform(false)
            settingsRepository.setHighDetailSpectrogram(false)
            settingsRepository.setUltraHighDetailSpectrogram(false)
            settingsRepository.setRecordingSampleRate(48000)
            settingsRepository.setRecordingBitDepth(16)
            settingsRepository.setRecordingChannels(1)
            settingsRepository.setLowCutFilter(false)
            settingsRepository.setSoftwareLimiter(true)
            settingsRepository.setAutoGainControl(true)
            settingsRepository.setAudioSource(7) // VOICE_COMMUNICATION
            settingsRepository.setNoiseReductionMode("System")
            settingsRepository.setNoiseReductionEnabled(true)
            settingsRepository.setGainDb(0f)
            settingsRepository.setNetworkAccessAllowed(false)
            settingsRepository.setConfirmStopRecording(true)
            settingsRepository.setUiRefreshRate(0)

            // Runs on the main thread, and only if every step above finished without throwing.
            onComplete()
        }
    }

    /** Shares the recording file through a chooser */
    fun shareRecording(recording: Recording) {
        val file = File(recording.filePath)
        // A missing file is skipped silently, so no chooser appears.
        if (!file.exists()) return

        // The authority must match the FileProvider declared for the app, and the file must sit
        // under one of its configured paths, or this throws.
        val uri = FileProvider.getUriForFile(
            application,
            "com.pelvevio.soumari.file_provider",
            file
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/flac"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The receiving app can only read the content URI with this grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, "Share Recording")
        // The chooser is started from the application context, not an Activity, and Android
        // requires NEW_TASK in that case or startActivity throws.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(chooser)
    }

    fun exportWav(recording: Recording) {
        exportManager.exportWav(recording) { }
    }

    fun exportMarkdown(recording: Recording) {
        exportManager.exportMarkdown(recording) { }
    }

    fun exportText(recording: Recording) {
        exportManager.exportText(recording) { }
    }

    fun exportPdf(recording: Recording) {
        exportManager.exportPdf(recording) { }
    }
}
