/*
 * Drives playback of recording files through an AudioPlayer and publishes the result as a
 * PlaybackState flow. playRecording and seekTo share one mutex, so a toggle, a fresh start or a
 * seek always finishes before the next one begins, and heavy player.playFile calls run on
 * playbackDispatcher. A seek made while nothing plays is parked in the two pending-seek fields and
 * consumed by the next playRecording of that file. Player callbacks and a 200 ms polling coroutine
 * keep isPlaying, progressMs and totalDurationMs current.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.recorder.AudioPlayer
import com.pelvevio.soumari.recorder.PlaybackCacheManager
import com.pelvevio.soumari.recorder.SoumariAudioPlayer
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PlaybackManager(
    private val player: AudioPlayer,
    private val playbackDispatcher: CoroutineDispatcher,
    private val scope: CoroutineScope,
    @Suppress("UnusedPrivateProperty")
    private val playbackCacheManager: PlaybackCacheManager
) {

    /**
     * Mutated only through update, so concurrent writers from callbacks, the timer and the
     * dispatcher do not lose each other's fields.
     */
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /**
     * At most one poller is kept; startPlaybackTimer cancels any earlier one before launching.
     */
    private var playbackTimerJob: Job? = null
    private val playbackMutex = Mutex()
    /**
     * Set together with pendingSeekPositionMs by seekTo and cleared together by whichever path
     * consumes them.
     */
    private var pendingSeekFilePath: String? = null
    private var pendingSeekPositionMs: Long? = null

    init {
        setupPlayerListeners()
    }

    fun setPlaybackGainDb(gainDb: Float) {
        // The stored value feeds the gainDb of later playFile calls, so a new gain survives a
        // restart; for example 30f becomes 24f and -3f becomes 0f.
        val clamped = gainDb.coerceIn(0f, 24f)
        player.setPlaybackGainDb(clamped)
        _state.update { it.copy(playbackGainDb = clamped) }
    }

    private fun setupPlayerListeners() {
        // Listeners are registered only for SoumariAudioPlayer; with any other player none of
        // these callbacks update state.
        if (player is SoumariAudioPlayer) {
            // The poller is started here, once the player reports it is prepared.
            player.setOnPreparedListener {
                _state.update { it.copy(isPlaying = true, error = null) }
                startPlaybackTimer()
            }
            player.setOnCompletionListener {
                // Clearing the path makes the next playRecording of the same file load it afresh
                // instead of toggling.
                _state.update { it.copy(isPlaying = false, currentlyPlayingFilePath = null, progressMs = 0L) }
                playbackTimerJob?.cancel()
                player.stop()
            }
            player.setOnErrorListener { errorMsg ->
                _state.update { it.copy(isPlaying = false, error = errorMsg) }
                playbackTimerJob?.cancel()
            }
        }
    }

    private fun startPlaybackTimer() {
        playbackTimerJob?.cancel()
        playbackTimerJob = scope.launch {
            while (true) {
                // While preparing the loop keeps ticking without reading the player, so a restart
                // in seekTo does not end the poller; it exits only once the state is neither
                // playing nor preparing.
                if (_state.value.isPlaying) {
                    try {
                        val currentPosition = player.currentPosition
                        val totalDuration = player.duration
                        _state.update { state ->
                            state.copy(
                                progressMs = if (currentPosition >= 0) currentPosition else state.progressMs,
                                totalDurationMs = if (totalDuration > 0) totalDuration else state.totalDurationMs
                            )
                        }
                    } catch (e: Exception) {
                        // Ignore minor timer exceptions
                    }
                } else if (!_state.value.isPreparing) {
                    break
                }
                delay(200.milliseconds)
            }
        }
    }

    suspend fun playRecording(
        filePath: String,
        settings: SettingsUiState
    ) {
        playbackMutex.withLock {
            val currentState = _state.value
            // The same path while not preparing means a pause/resume toggle rather than a reload;
            // a duration above zero shows a file is still loaded even if the state says paused.
            if (currentState.currentlyPlayingFilePath == filePath && !currentState.isPreparing) {
                // Pausing cancels the poller so progressMs holds the paused position.
                if (currentState.isPlaying || player.duration > 0) {
                    if (player.isPlaying) {
                        player.pause()
                        _state.update { it.copy(isPlaying = false) }
                        playbackTimerJob?.cancel()
                    } else {
                        // A seek made on this file while paused takes effect as it plays on.
                        if (pendingSeekFilePath == filePath) pendingSeekPositionMs?.let { player.seekTo(it) }
                        pendingSeekFilePath = null
                        pendingSeekPositionMs = null
                        player.resume()
                        _state.update { it.copy(isPlaying = true, error = null) }
                        startPlaybackTimer()
                    }
                    return
                }
            }

            val file = File(filePath)
            if (!file.exists()) {
                _state.update { it.copy(error = "Recording file is missing.") }
                return
            }

            _state.update { it.copy(currentlyPlayingFilePath = filePath) }

            // For example, seekTo on this file to 3000 ms while idle makes this load start at
            // 3000; a pending seek for another file is dropped and playback starts at 0.
            val seekAnchor = if (pendingSeekFilePath == filePath) pendingSeekPositionMs ?: 0L else 0L
            pendingSeekFilePath = null
            pendingSeekPositionMs = null

            // The mutex stays held across this blocking load, so a seek arriving meanwhile waits
            // for it.
            withContext(playbackDispatcher) {
                _state.update { it.copy(isPreparing = true) }
                try {
                    // Normalization is turned on when either the normal or the extreme option is
                    // set.
                    player.playFile(
                        file = file,
                        startPositionMs = seekAnchor,
                        highPrecisionSeeking = settings.highPrecisionSeeking,
                        normalizePlayback = settings.normalizePlayback || settings.extremeNormalizePlayback,
                        extremeNormalizePlayback = settings.extremeNormalizePlayback,
                        skipSilence = settings.skipSilence,
                        gainDb = _state.value.playbackGainDb,
                        noiseReductionEnabled = settings.noiseReductionEnabled,
                        noiseReductionMode = settings.noiseReductionMode
                    )
                    // isPlaying is set here only if the player is already running on return;
                    // otherwise the prepared listener sets it later.
                    if (player.isPlaying) {
                        _state.update {
                            it.copy(
                                isPlaying = true,
                                totalDurationMs = player.duration.takeIf { duration -> duration > 0 } ?: it.totalDurationMs,
                                error = null
                            )
                        }
                    }
                } finally {
                    // Runs even if playFile throws, so isPreparing never stays stuck and the
                    // poller can stop.
                    _state.update { it.copy(isPreparing = false) }
                }
            }
        }
    }

    suspend fun seekTo(
        filePath: String,
        positionMs: Long,
        totalDurationMs: Long,
        settings: SettingsUiState
    ) {
        playbackMutex.withLock {
            // The upper bound never drops below zero: 9000 with a total of 6000 gives 6000, and
            // any position with a total of -1 gives 0.
            val clampedPos = positionMs.coerceIn(0L, totalDurationMs.coerceAtLeast(0L))
            // A seek on a file other than the loaded one unloads it, so the next play starts this
            // file from the seek instead of resuming the other one.
            if (_state.value.currentlyPlayingFilePath != filePath) player.stop()
            // Kept even when nothing is playing, so the next playRecording of this file resumes or
            // starts from here.
            pendingSeekFilePath = filePath
            pendingSeekPositionMs = clampedPos

            _state.update {
                it.copy(
                    currentlyPlayingFilePath = filePath,
                    progressMs = clampedPos,
                    totalDurationMs = totalDurationMs
                )
            }

            // Only while playing is the file reloaded at the new position; when paused or idle the
            // seek stays pending.
            if (_state.value.isPlaying) {
                val file = File(filePath)
                if (!file.exists()) {
                    _state.update { it.copy(isPlaying = false, currentlyPlayingFilePath = null, error = "Recording file is missing.") }
                    return
                }

                // Cancelling before the stop keeps the poller from reading a player that is being
                // torn down; it is restarted by the prepared listener.
                playbackTimerJob?.cancel()
                player.stop()

                withContext(playbackDispatcher) {
                    _state.update { it.copy(isPreparing = true) }
                    try {
                        player.playFile(
                            file = file,
                            startPositionMs = clampedPos,
                            highPrecisionSeeking = settings.highPrecisionSeeking,
                            normalizePlayback = settings.normalizePlayback || settings.extremeNormalizePlayback,
                            extremeNormalizePlayback = settings.extremeNormalizePlayback,
                            skipSilence = settings.skipSilence,
                            gainDb = _state.value.playbackGainDb,
                            noiseReductionEnabled = settings.noiseReductionEnabled,
                            noiseReductionMode = settings.noiseReductionMode
                        )
                    } finally {
                        _state.update { it.copy(isPreparing = false) }
                    }
                }
                // Cleared only after the reload, since this seek has now been applied.
                pendingSeekFilePath = null
                pendingSeekPositionMs = null
            }
        }
    }

    /**
     * Not guarded by the mutex; the poller is not cancelled here but exits on its next tick
     * because isPlaying becomes false.
     */
    fun stop() {
        player.stop()
        _state.update { it.copy(isPlaying = false, currentlyPlayingFilePath = null, progressMs = 0L) }
    }
}
