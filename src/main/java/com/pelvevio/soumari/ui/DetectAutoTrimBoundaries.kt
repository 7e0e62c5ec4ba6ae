/*
 * Finds silence-trimmed start and end boundaries for a recording's file and passes the pair to a
 * callback.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.transcribe.AudioTrimmer

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun detectAutoTrimBoundaries(recording: Recording, onDetected: (Long, Long) -> Unit) {
    val boundaries = AudioTrimmer.detectSilenceBoundaries(File(recording.filePath), recording.durationMs)
    // Switches to the main dispatcher so the callback can safely update UI state.
    withContext(Dispatchers.Main) {
        onDetected(boundaries.first, boundaries.second)
    }
}
