/*
 * Turns a recording into a shareable WAV, Markdown, text or PDF file, or restores a password-based
 * backup, each as a coroutine launched on the supplied scope. The Markdown, text and PDF exports
 * first fetch the recording's transcription from the repository, then pass it to ExportUtility.
 * When ExportUtility returns a URI, shareUri opens a system share chooser; a null URI is reported
 * through the caller's onMessage callback instead. Restoring first copies the picked backup into
 * the cache directory so that BackupManager can read it as a plain file.
 */
package com.pelvevio.soumari.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.pelvevio.soumari.backup.BackupManager
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.transcribe.ExportUtility
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExportManager(
    private val application: Application,
    private val repository: RecordingRepository,
    private val scope: CoroutineScope
) {
    /**
     * Built once from the application context and reused for every restore.
     */
    private val backupManager = BackupManager(application)

    /**
     * The onMessage callback runs on the IO coroutine's thread, not necessarily the main thread.
     */
    fun exportWav(recording: Recording, onMessage: (String) -> Unit) {
        // The decoding and the file work run on the IO dispatcher, off the main thread.
        scope.launch(Dispatchers.IO) {
            val uri = ExportUtility.exportToWav(application, recording)
            if (uri != null) {
                shareUri(uri, "audio/wav")
            } else {
                onMessage("Failed to export WAV.")
            }
        }
    }

    fun exportMarkdown(recording: Recording, onMessage: (String) -> Unit) {
        scope.launch {
            // A missing transcription gives null text and summary, which ExportUtility still
            // receives; the export is not skipped.
            val transcription = repository.getTranscriptionByRecordingId(recording.id)
            val uri = ExportUtility.exportToMarkdown(
                application, recording, transcription?.text, transcription?.summary
            )
            if (uri != null) {
                shareUri(uri, "text/markdown")
            } else {
                onMessage("Failed to export Markdown.")
            }
        }
    }

    fun exportText(recording: Recording, onMessage: (String) -> Unit) {
        scope.launch {
            val transcription = repository.getTranscriptionByRecordingId(recording.id)
            val uri = ExportUtility.exportToText(
                application, recording, transcription?.text, transcription?.summary
            )
            if (uri != null) {
                shareUri(uri, "text/plain")
            } else {
                onMessage("Failed to export Text.")
            }
        }
    }

    fun exportPdf(recording: Recording, onMessage: (String) -> Unit) {
        scope.launch {
            val transcription = repository.getTranscriptionByRecordingId(recording.id)
            val uri = ExportUtility.exportToPdf(
                application, recording, transcription?.text, transcription?.summary
            )
            if (uri != null) {
                shareUri(uri, "application/pdf")
            } else {
                onMessage("Failed to export PDF.")
            }
        }
    }

    fun restoreBackup(password: String, backupUri: Uri, onComplete: (Boolean) -> Unit) {
        scope.launch {
            // The backup goes to a fixed cache file because BackupManager takes a File, not a URI;
            // the finally block removes it whether the restore succeeds, fails or throws.
            val tempFile = File(application.cacheDir, "temp_restore.soumari")
            try {
                application.contentResolver.openInputStream(backupUri)?.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                val success = backupManager.restoreBackup(password, tempFile)
                onComplete(success)
            } catch (e: Exception) {
                onComplete(false)
            } finally {
                tempFile.delete()
            }
        }
    }

    private fun shareUri(uri: Uri, mimeType: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app chosen by the user read the exported URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, "Share File")
        // Required because the chooser is started from the Application context, which has no task
        // of its own.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(chooser)
    }
}
