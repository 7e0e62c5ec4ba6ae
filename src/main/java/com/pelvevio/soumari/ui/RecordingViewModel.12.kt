package com.pelvevio.soumari.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.soumari.backup.BackupManager
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.recorder.AudioRecorder
import com.pelvevio.soumari.transcribe.ExportUtility
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Covers sharing a visual quote, creating and sharing a backup, restoring a backup, and
// releasing the recorder, playback and service connection when the model is cleared.
class RecordingViewModel(private val application: Application) : ViewModel() {

    private var isServiceBound = false
    private var recordingTimerJob: Job? = null
    internal lateinit var recorder: AudioRecorder
    private val playbackManager = PlaybackManager(application)
    private val exportManager = ExportManager(application)

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            isServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceBound = false
        }
    }

    private val backupManager = com.pelvevio.soumari.backup.BackupManager(application)

    fun shareVisualQuote(recording: Recording, text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val uri = ExportUtility.exportToImage(application, recording, text)
            if (uri != null) {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(shareIntent, "Share Visual Quote")
                // The application context is not an activity, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(chooser)
            } else {
                // This coroutine runs on the IO dispatcher, and a Toast must be shown from the
                // main thread.
                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(
                        application,
                        "Visual quote failed. Try text-only export.",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    fun createBackup(password: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Each backup writes to this same fixed cache file.
            val backupDir = File(application.cacheDir, "soumari_backup.enc")
            val success = backupManager.createBackup(password, backupDir)
            if (success) {
                // FileProvider only builds a URI when this authority matches a declared provider
                // whose paths cover the cache directory; otherwise it throws.
                val uri = FileProvider.getUriForFile(
                    application,
                    "com.pelvevio.soumari.file_provider",
                    backupDir
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The receiving app gets read access to the content URI only through this
                    // grant.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(shareIntent, "Save Soumari Backup")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(chooser)
            }
            // Runs for both outcomes; on success the chooser has already been started.
            onComplete(success)
        }
    }

    fun restoreBackup(password: String, backupUri: android.net.Uri, onComplete: (Boolean) -> Unit) {
        exportManager.restoreBackup(password, backupUri, onComplete)
    }

    override fun onCleared() {
        // unbindService throws if the connection is not bound, so it is only called while the
        // connection callbacks report it bound.
        if (isServiceBound) application.unbindService(serviceConnection)
        recorder.stop(); playbackManager.stop(); recordingTimerJob?.cancel()
    }
}
