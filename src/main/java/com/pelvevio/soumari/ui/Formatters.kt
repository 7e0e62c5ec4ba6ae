/*
 * Helpers that turn millisecond values and timestamps into display strings and playback axis tick
 * positions.
 */
package com.pelvevio.soumari.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatDate(timestamp: Long): String {
    val sdf = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
    return sdf.format(Date(timestamp))
}

fun formatDuration(durationMs: Long): String {
    // Each unit comes from integer division, so 3,725,000 ms gives 01:02:05 and 65,000 ms gives
    // 01:05.
    val seconds = (durationMs / 1000) % 60
    val minutes = (durationMs / (1000 * 60)) % 60
    val hours = durationMs / (1000 * 60 * 60)

    return if (hours > 0) {
        String.format("%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

fun formatDurationPrecise(positionMs: Long, durationMs: Long): String {
    val clampedPosition = positionMs.coerceIn(0, durationMs.coerceAtLeast(0))
    // Clips under ten seconds show milliseconds, so 450 gives 450ms and 2,345 gives 2.345s.
    return if (durationMs < 10_000) {
        val seconds = clampedPosition / 1000
        val millis = clampedPosition % 1000
        if (seconds == 0L) "${millis}ms" else "$seconds.${"%03d".format(millis)}s"
    } else {
        formatDuration(clampedPosition)
    }
}

fun playbackAxisLabels(durationMs: Long): List<Long> {
    val safeDuration = durationMs.coerceAtLeast(1L)
    // distinct drops repeated ticks for tiny durations: 2 ms gives 0, 1, 2, and 0 ms is raised to
    // 1 and gives 0, 1.
    return listOf(
        0L,
        safeDuration / 4,
        safeDuration / 2,
        (safeDuration * 3) / 4,
        safeDuration
    ).distinct()
}
