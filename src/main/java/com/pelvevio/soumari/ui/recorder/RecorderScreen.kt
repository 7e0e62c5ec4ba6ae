/*
 * Lays out the recorder screen as one stateless composable: every value it shows comes in as a
 * parameter, and every user action leaves through a callback, so the caller holds all recording
 * state. A full-screen vertical gradient sits under a canvas glow. On top, a column stacks the
 * header, format chips, title and category strip, main panel, transport buttons, advanced controls
 * and recent recordings in that order. The main panel takes whatever height is left, so the other
 * rows keep their natural size. A preview renders the screen idle, with fixed sample values and
 * no-op callbacks.
 */
package com.pelvevio.soumari.ui.recorder

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.recorder.components.AdvancedControlStrip
import com.pelvevio.soumari.ui.recorder.components.ConfigChipsRow
import com.pelvevio.soumari.ui.recorder.components.HeaderBar
import com.pelvevio.soumari.ui.recorder.components.MainRecordingPanel
import com.pelvevio.soumari.ui.recorder.components.RecentRecordingsSection
import com.pelvevio.soumari.ui.recorder.components.RecordingMetadataStrip
import com.pelvevio.soumari.ui.recorder.components.TransportControls
import com.pelvevio.soumari.ui.theme.LocalSoumariColors
import com.pelvevio.soumari.ui.theme.SoumariTheme

import kotlin.time.Duration

@Composable
fun RecorderScreen(
    isRecording: Boolean,
    isPaused: Boolean,
    recordingDuration: Long,
    amplitude: Float,
    waveformSamples: FloatArray,
    spectrogramFrames: List<FloatArray>,
    showWaveform: Boolean,
    showSpectrogram: Boolean,
    highDetailWaveform: Boolean,
    ultraHighDetailWaveform: Boolean,
    highDetailSpectrogram: Boolean,
    ultraHighDetailSpectrogram: Boolean,
    levelMeterHeight: Int,
    gainDb: Float,
    noiseReductionEnabled: Boolean,
    noiseReductionMode: String,
    transcriptionMode: String,
    bitDepth: Int,
    sampleRate: Int,
    channels: Int,
    remainingTime: String,
    recentRecordings: List<Recording>,
    recordingTitle: String,
    recordingCategory: String,
    categories: List<String>,
    onTitleChange: (String) -> Unit,
    onCategoryChange: (String) -> Unit,
    onAddCategory: ((String) -> Unit) -> Unit,
    onRecordClick: () -> Unit,
    onPauseClick: () -> Unit,
    onStopClick: () -> Unit,
    onMarkClick: () -> Unit,
    onViewAllClick: () -> Unit,
    onRecordingClick: (Recording) -> Unit,
    onMoreClick: () -> Unit,
    controlsLocked: Boolean,
    onGainChange: (Float) -> Unit,
    onNoiseReductionClick: () -> Unit,
    onInputClick: () -> Unit = {},
    onTranscriptionClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    onSettingsClick: () -> Unit = {}
) {
    // Reading the composition local ties this screen to whichever theme encloses it (SoumariTheme
    // in the preview), and it recomposes when that theme's colours change.
    val colors = LocalSoumariColors.current

    // Box children paint in declaration order, so the Canvas glow is drawn first and the Column
    // sits above it. The gradient runs from backgroundDeep at the top, through background, to a
    // fixed near-black at the bottom.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(colors.backgroundDeep, colors.background, Color(0xFF020406))
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Soft radial glow in the accent colour near the bottom of the screen
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The centre and radius scale with the canvas size. At 1000 x 2000 px the centre is
            // (500, 1800) with radius 750, so the glow reaches past both side edges and below the
            // bottom edge.
            val auroraBrush = Brush.radialGradient(
                colors = listOf(colors.accent.copy(alpha = 0.10f), Color.Transparent),
                center = Offset(size.width * 0.50f, size.height * 0.90f),
                radius = size.width * 0.75f
            )
            // The circle uses the same centre and radius as the gradient, so the colour fades to
            // fully transparent exactly at the circle's rim and leaves no visible edge.
            drawCircle(
                brush = auroraBrush,
                radius = size.width * 0.75f,
                center = Offset(size.width * 0.50f, size.height * 0.90f)
            )
        }

        // The two padding calls chain: 18 dp on the sides, then 18 dp at the top and 10 dp at the
        // bottom. spacedBy adds 12 dp only between children, not before the first or after the
        // last.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp)
                .padding(top = 18.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            HeaderBar(onSettingsClick = onSettingsClick)
            // The format values pass through unchanged; remainingTime arrives already formatted as
            // a string, so no conversion happens here.
            ConfigChipsRow(
                bitDepth = bitDepth,
                sampleRate = sampleRate,
                channels = channels,
                remainingTime = remainingTime
            )

            // This strip locks on isRecording, while TransportControls below uses the separate
            // controlsLocked flag, so the two can be locked in different states.
            RecordingMetadataStrip(
                recordingTitle = recordingTitle,
                recordingCategory = recordingCategory,
                categories = categories,
                onTitleChange = onTitleChange,
                onCategoryChange = onCategoryChange,
                onAddCategory = onAddCategory,
                isControlsLocked = isRecording
            )

            // weight(1f) is available because this call sits in the Column's scope. The panel is
            // measured after its siblings and fills the height they leave. highDetailWaveform and
            // ultraHighDetailWaveform are passed under the names highDetail and ultraHighDetail.
            MainRecordingPanel(
                isRecording = isRecording,
                isPaused = isPaused,
                duration = recordingDuration,
                amplitude = amplitude,
                waveformSamples = waveformSamples,
                spectrogramFrames = spectrogramFrames,
                modifier = Modifier.weight(1f),
                showWaveform = showWaveform,
                showSpectrogram = showSpectrogram,
                highDetail = highDetailWaveform,
                ultraHighDetail = ultraHighDetailWaveform,
                highDetailSpectrogram = highDetailSpectrogram,
                ultraHighDetailSpectrogram = ultraHighDetailSpectrogram,
                levelMeterHeight = levelMeterHeight
            )

            TransportControls(
                isRecording = isRecording,
                isPaused = isPaused,
                onRecordClick = onRecordClick,
                onPauseClick = onPauseClick,
                onStopClick = onStopClick,
                onMarkClick = onMarkClick,
                onMoreClick = onMoreClick,
                controlsLocked = controlsLocked
            )

            // onInputClick and onTranscriptionClick default to no-ops, so a caller that omits them
            // gets buttons that do nothing.
            AdvancedControlStrip(
                gainDb = gainDb,
                noiseReductionEnabled = noiseReductionEnabled,
                noiseReductionMode = noiseReductionMode,
                transcriptionMode = transcriptionMode,
                onGainChange = onGainChange,
                onNoiseReductionClick = onNoiseReductionClick,
                onInputClick = onInputClick,
                onTranscriptionClick = onTranscriptionClick
            )

            // Last child of the column, so it sits at the bottom below the controls. The list is
            // passed as given, with no trimming or sorting here.
            RecentRecordingsSection(
                recordings = recentRecordings,
                onViewAllClick = onViewAllClick,
                onRecordingClick = onRecordingClick
            )
        }
    }
}

/**
 * The device spec fixes a 391 x 844 dp canvas at 420 dpi, so the preview shows how the weighted
 * main panel shares a phone-sized height.
 */
@Preview(showBackground = true, device = "spec:width=391dp,height=844dp,dpi=420")
@Composable
fun RecorderScreenPreview() {
    // The theme wrapper supplies the LocalSoumariColors value that RecorderScreen reads for its
    // gradient and glow.
    SoumariTheme {
        // Empty waveform samples and spectrogram frames, zero amplitude and zero duration show the
        // idle state. Each Duration.parse turns an ISO-8601 length into milliseconds, e.g.
        // PT18M24S is 1104 s, or 1,104,000 ms.
        RecorderScreen(
            isRecording = false,
            isPaused = false,
            recordingDuration = 0L,
            amplitude = 0f,
            waveformSamples = floatArrayOf(),
            spectrogramFrames = emptyList(),
            showWaveform = true,
            showSpectrogram = false,
            highDetailWaveform = false,
            ultraHighDetailWaveform = false,
            highDetailSpectrogram = false,
            ultraHighDetailSpectrogram = false,
            levelMeterHeight = 224,
            gainDb = 0f,
            noiseReductionEnabled = false,
            noiseReductionMode = "Auto",
            transcriptionMode = "Realtime",
            bitDepth = 24,
            sampleRate = 96,
            channels = 2,
            remainingTime = "4h 58m",
            recentRecordings = listOf(
                Recording(1, "Field_Observation_04", "", 0L, Duration.parse("PT18M24S").inWholeMilliseconds, "Default"),
                Recording(2, "Meeting_Notes_v2", "", 0L, Duration.parse("PT45M12S").inWholeMilliseconds, "Default"),
                Recording(3, "Lecture_Excerpt_09", "", 0L, Duration.parse("PT12M05S").inWholeMilliseconds, "Default")
            ),
            recordingTitle = "Untitled Recording",
            recordingCategory = "Uncategorized",
            categories = listOf("Uncategorized", "Work", "Forest", "Drone", "Meeting", "Lecture"),
            onTitleChange = {},
            onCategoryChange = {},
            onAddCategory = { _ -> },
            onRecordClick = {},
            onPauseClick = {},
            onStopClick = {},
            onMarkClick = {},
            onViewAllClick = {},
            onRecordingClick = {},
            onMoreClick = {},
            controlsLocked = false,
            onGainChange = {},
            onNoiseReductionClick = {},
            onInputClick = {},
            onTranscriptionClick = {},
            onSettingsClick = {}
        )
    }
}
