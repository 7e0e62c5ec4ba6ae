/*
 * Feeds RecorderScreen a synthetic waveform, a synthetic spectrogram, two sample recordings and
 * empty callbacks, so the screen can render without a live recorder.
 */
package com.pelvevio.soumari.ui.recorder

import androidx.compose.runtime.Composable
import com.pelvevio.soumari.data.Recording
import kotlin.math.abs
import kotlin.math.sin

// Sample state for previewing the recorder screen.
@Composable
private fun RecorderScreenComposable() {
  // Builds 92 levels of |sin(i × 0.2)| × 0.8, each between 0 and 0.8; index 5 gives about 0.673.
  val waveform =
    FloatArray(92) { index -> abs(sin(index * 0.2f)) * 0.8f }
  // Builds 36 frames of 48 bands, each between 0 and 0.7; the phase shifts with both bar and band,
  // so bar 0, band 0 is 0.
  val spectrogram =
    List(36) { barIndex ->
      FloatArray(48) { bandIndex ->
        abs(sin(barIndex * 0.13f + bandIndex * 0.21f)) * 0.7f
      }
    }
  // Arguments are positional, so their order must match RecorderScreen's parameters. Recording
  // times are relative to now, one day and two days ago, and they last 1,967,000 ms and 3,378,000
  // ms.
  RecorderScreen(
    true,
    false,
    767_360L,
    0.45777765f,
    waveform,
    spectrogram,
    true,
    true,
    false,
    false,
    false,
    false,
    175,
    18.0f,
    true,
    "System",
    "Auto",
    24,
    48_000,
    1,
    "10h 32m",
    listOf(
      Recording(
        1,
        "Interview - Product Vision",
        "",
        System.currentTimeMillis() - 24L * 60 * 60 * 1000,
        32L * 60 * 1000 + 47 * 1000,
        "Default",
      ),
      Recording(
        2,
        "Lecture - Audio Design",
        "",
        System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000,
        56L * 60 * 1000 + 18 * 1000,
        "Default",
      ),
    ),
    "New Recording",
    "Default",
    listOf("Default"),
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    false,
    {},
    {},
  )
}
