/*
 * Drives an AudioRecorder through start, pause, resume and stop, and publishes the session as one
 * RecordingState flow. Each control call acts on the recorder first and then updates the state. A
 * single timer coroutine then ticks at a rate chosen from the refresh rate. On each tick it reads
 * the recorder's amplitude and spectrum bands, builds the waveform and spectrogram on a background
 * dispatcher, and adds the real elapsed time to the duration. syncState lets outside code
 * overwrite the flags and duration, and it starts or stops that timer to match.
 */
package com.pelvevio.soumari.recorder

import com.pelvevio.soumari.ui.RecordingState
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.ranges.coerceIn
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Manages the state and logic of an active recording session.
 */
@Singleton
class RecordingSessionManager @Inject constructor(
    private var recorder: AudioRecorder
) {
    private val _recordingState = MutableStateFlow(RecordingState())
    val recordingState: StateFlow<RecordingState> = _recordingState.asStateFlow()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the loop itself runs on
     * Main, and only the heavy processing moves to Default.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * At most one timer runs, because startTimer cancels any previous job before it launches a new
     * one.
     */
    private var timerJob: Job? = null

    /**
     * These flags are read on every tick, so a change takes effect on the next tick without
     * restarting the timer.
     */
    var highDetailSpectrogram: Boolean = false
    var ultraHighDetailSpectrogram: Boolean = false
    var highDetailWaveform: Boolean = false
    var ultraHighDetailWaveform: Boolean = false
    var batterySaverMode: Boolean = false
    
    private var waveformBuffer: FloatCircularBuffer? = null
    private val processingDispatcher = Dispatchers.Default
    /**
     * Stays at -1 until the first buffer is built, so the first tick always creates one.
     */
    private var lastWaveformLimit: Int = -1

    /**
     * The running timer is not restarted; its next tick reads amplitude and bands from the new
     * recorder.
     */
    fun useRecorder(recorder: AudioRecorder) {
        this.recorder = recorder
    }

    fun startSession(outputFile: File, refreshRate: Int = 60) {
        recorder.start(outputFile)
        // Replaces the whole state with a fresh RecordingState, so duration, samples, frames and
        // remaining-time text all go back to their defaults.
        _recordingState.update { RecordingState(isRecording = true) }
        waveformBuffer = null // Reset buffer
        startTimer(refreshRate)
    }

    fun pauseSession() {
        // The timer keeps running while paused, and its ticks only zero the amplitude.
        recorder.pause()
        _recordingState.update { it.copy(isPaused = true, amplitude = 0f) }
    }

    fun resumeSession(refreshRate: Int = 60) {
        recorder.resume()
        _recordingState.update { it.copy(isPaused = false) }
        // Restarting the timer also applies a new refresh rate.
        startTimer(refreshRate)
    }

    fun stopSession() {
        recorder.stop()
        timerJob?.cancel()
        timerJob = null
        _recordingState.update { it.copy(isRecording = false, isPaused = false, amplitude = 0f) }
    }

    fun syncState(durationMs: Long, isRecording: Boolean, isPaused: Boolean) {
        _recordingState.update {
            it.copy(
                isRecording = isRecording,
                isPaused = isPaused,
                durationMs = durationMs
            )
        }
        
        // A running, unpaused session with no timer gets one at the default rate of 60. A paused
        // session leaves any existing timer alone.
        if (isRecording && !isPaused && timerJob == null) {
            startTimer()
        } else if (!isRecording) {
            timerJob?.cancel()
            timerJob = null
        }
    }

    fun updateRemainingTimeText(text: String) {
        _recordingState.update { it.copy(remainingTimeText = text) }
    }

    private fun startTimer(refreshRate: Int = 60) {
        timerJob?.cancel()
        timerJob = scope.launch {
            var lastTime = System.currentTimeMillis()
            while (isActive) {
                val rate = refreshRate
                // For example, 25 gives 40 ms and -1 gives 10 s, while an unlisted value such as
                // 30 falls back to 50 ms.
                val delayTime = when (rate) {
                    -1 -> 10.seconds
                    1 -> 1.seconds
                    5 -> 200.milliseconds
                    10 -> 100.milliseconds
                    25 -> 40.milliseconds
                    60 -> 16.milliseconds
                    else -> 50.milliseconds
                }

                delay(delayTime)
                val currentTime = System.currentTimeMillis()
                if (!_recordingState.value.isPaused) {
                    // The delta uses the wall clock, so the duration follows real time even when
                    // delay overshoots.
                    val delta = currentTime - lastTime
                    val maxAmp = recorder.maxAmplitude
                    // Short.MAX_VALUE scaling maps a peak of 16384 to about 0.5; anything out of
                    // range is clamped to the range 0 to 1.
                    val amplitude = (maxAmp / 32767f).coerceIn(0f, 1f)
                    
                    // Heavy processing on background thread
                    withContext(processingDispatcher) {
                        val currentDurationMs = _recordingState.value.durationMs
                        
                        // The thresholds are 1,800,000 ms (30 minutes) and 7,200,000 ms (2 hours),
                        // and either one overrides the detail flags.
                        val isLongDuration = currentDurationMs >= 30 * 60 * 1000L
                        val isVeryLongDuration = currentDurationMs >= 2 * 60 * 60 * 1000L
                        
                        val waveformLimit = when {
                            isVeryLongDuration -> 240
                            isLongDuration -> 360
                            ultraHighDetailWaveform -> 1200
                            highDetailWaveform -> 500
                            else -> 200
                        }
                        
                        // A change of limit throws away the old samples. For example, an
                        // ultra-high-detail session that crosses 30 minutes drops from 1200 to 360
                        // and starts over with an empty buffer.
                        if (waveformBuffer == null || lastWaveformLimit != waveformLimit) {
                            waveformBuffer = FloatCircularBuffer(waveformLimit)
                            lastWaveformLimit = waveformLimit
                        }
                        
                        // Keep the current samples and frames unless new ones are produced below
                        var newSpectrogram = _recordingState.value.spectrogramFrames
                        var newWaveform = _recordingState.value.waveformSamples
                        
                        // In battery saver mode, the previous samples and frames are kept
                        // unchanged.
                        if (!batterySaverMode) {
                            waveformBuffer?.add(amplitude)
                            newWaveform = waveformBuffer?.toArray() ?: newWaveform
                        
                            val spectrumBands = recorder.spectrumBands
                            // All-zero bands are skipped, so silence or missing data adds no
                            // frame.
                            if (spectrumBands.any { it > 0f }) {
                                val limit = when {
                                    isVeryLongDuration -> 48
                                    isLongDuration -> 72
                                    ultraHighDetailSpectrogram -> 240
                                    highDetailSpectrogram -> 180
                                    else -> 120
                                }
                                // Appends this tick's bands and keeps only the newest frames up to
                                // the limit. For example, 120 frames plus 1 drops the oldest.
                                newSpectrogram = (_recordingState.value.spectrogramFrames + spectrumBands).takeLast(limit)
                            }
                        }
                        
                        // Update state before switching back to Main
                        _recordingState.update {
                            // A stop made while this tick was processing stays: the tick adds nothing.
                            if (!it.isRecording) return@update it
                            // The delta is added to the value inside the update, so a concurrent
                            // syncState is not overwritten by a stale copy.
                            it.copy(
                                durationMs = it.durationMs + delta,
                                amplitude = amplitude,
                                waveformSamples = newWaveform,
                                spectrogramFrames = newSpectrogram
                            )
                        }
                    }
                } else {
                    // A paused tick leaves duration, waveform and spectrogram as they are.
                    _recordingState.update { it.copy(amplitude = 0f) }
                }
                // lastTime advances even during a pause, so the paused time is never counted when
                // recording resumes.
                lastTime = currentTime
            }
        }
    }
}
