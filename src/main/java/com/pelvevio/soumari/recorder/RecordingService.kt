/*
 * Keeps the injected AudioRecorder running under a foreground notification and tracks how long the
 * current session has recorded. A client binds, takes the service from RecordingBinder.getService
 * and drives it with startRecording, pauseRecording, resumeRecording and stopRecording. onCreate
 * makes the notification channel that startForeground posts on. The four timestamps are shared by
 * the control methods and getDuration, and only startRecording resets all of them together.
 */
package com.pelvevio.soumari.recorder

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.pelvevio.soumari.MainActivity
import com.pelvevio.soumari.R
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject

/**
 * Foreground service of type microphone that owns the singleton recorder, so a recording goes on
 * while the app is in the background. The view model binds it and calls it through the binder.
 */
@AndroidEntryPoint
class RecordingService : Hilt_RecordingService() {

    @Inject
    lateinit var audioRecorder: AudioRecorder

    private val binder = RecordingBinder()

    // Wall-clock bookkeeping, as RecordingSessionManager keeps it: paused time does not count.
    private var startedAt = 0L
    /**
     * Non-zero only while paused; it freezes getDuration at the moment the pause began and is
     * cleared by resumeRecording.
     */
    private var pausedAt = 0L
    /**
     * Set once per session; the stoppedAt == 0 check in stopRecording keeps a repeated stop from
     * moving it.
     */
    private var stoppedAt = 0L
    private var pausedTotal = 0L

    inner class RecordingBinder : Binder() {
        fun getService(): RecordingService = this@RecordingService
    }

    val isRecording: Boolean get() = audioRecorder.isRecording
    val isPaused: Boolean get() = audioRecorder.isPaused

    /**
     * Recorded time of the current or last session in ms; it stays after stop until the next
     * start.
     */
    fun getDuration(): Long {
        if (startedAt == 0L) return 0L
        // Example: started at 10 000, paused at 14 000 with 1 000 ms of earlier pauses gives 14
        // 000 − 10 000 − 1 000 = 3 000 ms, and the value stays 3 000 until resume.
        val end = when {
            stoppedAt > 0L -> stoppedAt
            pausedAt > 0L -> pausedAt
            else -> System.currentTimeMillis()
        }
        return end - startedAt - pausedTotal
    }

    fun getRecorder(): AudioRecorder = audioRecorder

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Recording")
                .setDescription(getString(R.string.recording_service_description))
                .build()
        )
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * START_NOT_STICKY keeps the system from recreating the service after it is killed; the only
     * start request comes from startRecording.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    fun startRecording(outputFile: File) {
        // Started as well as bound, so the service outlives the view model's binding.
        ContextCompat.startForegroundService(this, Intent(this, RecordingService::class.java))
        // The microphone type is declared here, before the recorder opens the mic; if
        // audioRecorder.start then throws, the timestamps keep the previous session's values.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
        audioRecorder.start(outputFile)
        startedAt = System.currentTimeMillis()
        pausedAt = 0L
        stoppedAt = 0L
        pausedTotal = 0L
    }

    fun pauseRecording() {
        // Ignored when idle or already paused, so pausedAt keeps the first pause moment.
        if (!audioRecorder.isRecording || audioRecorder.isPaused) return
        audioRecorder.pause()
        pausedAt = System.currentTimeMillis()
    }

    fun resumeRecording() {
        if (!audioRecorder.isPaused) return
        audioRecorder.resume()
        // Adds this pause's length: paused at 14 000 and resumed at 16 000 adds 2 000 ms.
        pausedTotal += System.currentTimeMillis() - pausedAt
        pausedAt = 0L
    }

    fun stopRecording() {
        if (startedAt > 0L && stoppedAt == 0L) {
            // Stopping while paused ends the session at the pause moment, so the paused tail is
            // not counted.
            stoppedAt = if (pausedAt > 0L) pausedAt else System.currentTimeMillis()
        }
        audioRecorder.stop()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // stopSelf ends the started state; the service is destroyed once no client is still bound.
        stopSelf()
    }

    /**
     * Tapping the notification brings MainActivity back, reusing it if it is already on top; the
     * PendingIntent is immutable.
     */
    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_record)
        .setContentTitle(getString(R.string.app_name))
        .setContentText("Recording in progress")
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE
            )
        )
        .build()

    private companion object {
        const val CHANNEL_ID = "recording"
        const val NOTIFICATION_ID = 1
    }
}
