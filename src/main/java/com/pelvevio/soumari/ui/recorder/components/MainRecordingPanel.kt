/*
 * Draws a recording status panel in Jetpack Compose. A header box holds two animated level meters
 * on either side of a state label, the elapsed time and a timestamp. Below it come an optional
 * waveform strip and an optional spectrogram grid. MainRecordingPanel keeps no audio state of its
 * own: the caller pushes new amplitude, samples and frames by recomposing it. The four detail
 * flags are folded into one remembered DetailProfile, which gives column and row counts and style
 * switches to both drawing views. Each view keeps only the newest entries and drops older ones.
 */
package com.pelvevio.soumari.ui.recorder.components

import android.graphics.Paint
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.soumari.ui.theme.LocalSoumariColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlin.math.sin

/**
 * Every live element (meters, waveform marker, spectrogram fallback) treats "active" as
 * isRecording && !isPaused, so pausing freezes meters to zero while the label changes to PAUSED.
 * The three weighted children split the column height 0.42/0.3/0.28. Hiding a view gives its share
 * to the remaining children in proportion to their weights.
 */
@Composable
fun MainRecordingPanel(
    isRecording: Boolean,
    isPaused: Boolean,
    duration: Long,
    amplitude: Float,
    waveformSamples: FloatArray,
    spectrogramFrames: List<FloatArray>,
    modifier: Modifier = Modifier,
    showWaveform: Boolean = true,
    showSpectrogram: Boolean = true,
    highDetail: Boolean = false,
    ultraHighDetail: Boolean = false,
    highDetailSpectrogram: Boolean = false,
    ultraHighDetailSpectrogram: Boolean = false,
    levelMeterHeight: Int = 175
) {
    // Remembered so the formatter is built once per composition. It keeps the default locale that
    // was current at that moment.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    // Keyed only on isRecording, so the timestamp is taken at first composition and again each
    // time recording starts or stops. It does not tick with the clock.
    val currentDate = remember(isRecording) { dateFormat.format(Date()) }
    val colors = LocalSoumariColors.current
    // Rebuilt only when one of the four flags changes, so both drawing views read the same profile
    // across recompositions.
    val visualDetailProfile = remember(highDetail, ultraHighDetail, highDetailSpectrogram, ultraHighDetailSpectrogram) {
        DetailProfile.from(
            highDetail,
            ultraHighDetail,
            highDetailSpectrogram,
            ultraHighDetailSpectrogram
        )
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface.copy(alpha = 0.78f))
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Left/right level bars + centered time block.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.42f),
            contentAlignment = Alignment.TopStart
        ) {
            // Amplitude is not clamped here. LevelMeter lights floor(level * 22) segments, so
            // values of 1 or more light every segment.
            LevelMeter(
                channel = "L",
                active = isRecording && !isPaused,
                level = amplitude,
                modifier = Modifier.align(Alignment.CenterStart),
                heightDp = levelMeterHeight
            )
            // The right meter has no input of its own and shows amplitude * 0.95. For amplitude
            // 0.5 the left meter lights 11 segments and the right lights floor(0.475 * 22) = 10.
            LevelMeter(
                channel = "R",
                active = isRecording && !isPaused,
                level = (amplitude * 0.95f),
                reverse = true,
                modifier = Modifier.align(Alignment.CenterEnd),
                heightDp = levelMeterHeight
            )

            // Aligned TopCenter inside the same Box, so the time block sits on top of the space
            // between the two meters rather than beside them.
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.height(20.dp)
                ) {
                    // The infinite transition exists only in this branch, so it starts when
                    // recording begins and is dropped when recording stops.
                    if (isRecording) {
                        // Alpha swings between 1 and 0.3 every 800 ms and back. While paused the
                        // value is ignored and the dot stays fully opaque.
                        val pulseAlpha by rememberInfiniteTransition(label = "pulse")
                            .animateFloat(
                                initialValue = 1f,
                                targetValue = 0.3f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(800),
                                    repeatMode = RepeatMode.Reverse
                                ),
                                label = "alpha"
                            )
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(colors.error.copy(alpha = if (isPaused) 1f else pulseAlpha))
                        )
                        Text(
                            text = if (isPaused) "PAUSED" else "RECORDING",
                            color = colors.error,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.4.sp
                        )
                    } else {
                        Text(
                            text = "READY",
                            color = colors.accent.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.4.sp
                        )
                    }
                }

                // Formatted as HH:MM:SS.cc, with hundredths of a second, from the millisecond
                // duration.
                Text(
                    text = formatDurationWithMillis(duration),
                    color = colors.textPrimary,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = FontFamily.Monospace
                )

                Text(
                    text = currentDate,
                    color = colors.textMuted,
                    fontSize = 11.sp
                )
            }
        }

        if (showWaveform) {
            // The waveform gets the paused-aware flag, so its red playhead disappears while paused
            // even though the samples stay drawn.
            WaveformView(
                isRecording = isRecording && !isPaused,
                samples = waveformSamples,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.3f),
                detailProfile = visualDetailProfile
            )
        }

        if (showSpectrogram) {
            // The spectrogram also gets the paused-aware flag, which picks the dimmer idle
            // fallback pattern and suppresses the no-signal guide line while paused.
            SpectrogramView(
                isRecording = isRecording && !isPaused,
                frames = spectrogramFrames,
                detailProfile = visualDetailProfile,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.28f)
            )
        }
    }
}

/**
 * Splits milliseconds into fields with integer division. For example, 3,725,430 ms gives
 * totalSeconds 3725, seconds 5, minutes 2, hours 1 and millis 430 / 10 = 43, which prints
 * "01:02:05.43". Hours do not wrap, so the first field grows past two digits after 99 hours.
 */
private fun formatDurationWithMillis(ms: Long): String {
    val totalSeconds = ms / 1000
    val seconds = totalSeconds % 60
    val minutes = (totalSeconds / 60) % 60
    val hours = totalSeconds / 3600
    val millis = (ms % 1000) / 10
    return "%02d:%02d:%02d.%02d".format(hours, minutes, seconds, millis)
}

/**
 * One channel meter. The level eases toward its target over 100 ms, and the painted segments
 * follow that animated value rather than the raw input. When the meter is inactive the target is
 * 0, so the bars fall to empty.
 */
@Composable
private fun LevelMeter(
    channel: String,
    modifier: Modifier = Modifier,
    reverse: Boolean = false,
    active: Boolean = false,
    level: Float = 0f,
    heightDp: Int = 175
) {
    val colors = LocalSoumariColors.current
    val animatedLevel by animateFloatAsState(
        targetValue = if (active) level else 0f,
        animationSpec = tween(
            durationMillis = 100,
            easing = LinearEasing
        ),
        label = "levelAnimation"
    )

    Column(
        modifier = modifier.width(74.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Canvas(
            modifier = Modifier
                .height(heightDp.dp)
                .fillMaxWidth()
        ) {
            // Seven dB labels are spread evenly down the canvas. Their positions are computed from
            // the canvas height alone and are not tied to segment positions.
            val scaleLabels = listOf("0", "-6", "-12", "-24", "-36", "-48", "-60")
            val barWidth = 16.dp.toPx()
            // With reverse set (the right channel), the bar sits 16 dp from the left and the
            // labels sit on the right. Otherwise the bar sits 28 dp from the right edge and the
            // labels sit on the left.
            val x = if (reverse) 16.dp.toPx() else (size.width - 28.dp.toPx())
            drawIntoCanvas { canvas ->
                scaleLabels.forEachIndexed { markerIndex, label ->
                    val y = markerIndex * (size.height - 10.dp.toPx()) / (scaleLabels.size - 1)
                    val labelX = if (reverse) (size.width - 22.dp.toPx()) else 2.dp.toPx()
                    canvas.nativeCanvas.drawText(
                        label,
                        labelX,
                        y + 8.dp.toPx(),
                        Paint().apply {
                            color = android.graphics.Color.rgb(111, 123, 134)
                            textSize = 9.sp.toPx()
                            isAntiAlias = true
                        }
                    )
                }
            }
            // Each segment takes 7 dp (4 dp bar plus 3 dp gap), so 22 segments need 154 dp. A
            // heightDp smaller than that pushes the top segments above the canvas.
            val segmentCount = 22
            val segmentHeight = 4.dp.toPx()
            val gap = 3.dp.toPx()

            for (index in 0 until segmentCount) {
                // Segments stack upward from the bottom edge, so index 0 is the lowest and index
                // 21 the highest.
                val top = size.height - ((index + 1) * (segmentHeight + gap))
                // toInt truncates, so a level of 0.04 lights none of the 22 segments because 0.04
                // * 22 = 0.88. A negative level also lights none.
                val isLit = index < (animatedLevel * segmentCount).toInt()
                // Indices 19 to 21 use the error color and 15 to 18 use the warning color, which
                // leaves 0 to 14 in the success color. Unlit segments keep their color at 0.16
                // alpha.
                val segmentColor = when {
                    index > (segmentCount - 4) -> colors.error
                    index > (segmentCount - 8) -> colors.warning
                    else -> colors.success
                }
                drawRoundRect(
                    color = segmentColor.copy(alpha = if (isLit) 0.95f else 0.16f),
                    topLeft = Offset(x, top),
                    size = Size(barWidth, segmentHeight),
                    cornerRadius = CornerRadius(2.dp.toPx())
                )
            }
        }
        Text(
            text = channel,
            color = colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws a fixed grid, then one vertical line pair per sample around the horizontal center, then a
 * playhead while recording.
 */
@Composable
private fun WaveformView(
    isRecording: Boolean,
    samples: FloatArray,
    modifier: Modifier = Modifier,
    detailProfile: DetailProfile
) {
    val colors = LocalSoumariColors.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.backgroundDeep)
            .border(1.dp, colors.borderSoft, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            val verticalCenter = size.height / 2
            val barColor = colors.accent
            val gridColor = colors.borderSoft.copy(alpha = 0.65f)

            // Eight lines at width * i / 7 put the first line on the left edge and the last on the
            // right edge, forming 7 equal columns.
            for (index in 0 until 8) {
                val x = size.width * index / 7f
                drawLine(
                    color = gridColor,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 1f
                )
            }
            // Five lines at height * i / 4 bound the top and bottom edges and form 4 rows.
            for (index in 0 until 5) {
                val y = size.height * index / 4f
                drawLine(
                    color = gridColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1f
                )
            }

            // The window shows at most waveformColumns samples, taken from the end of the array.
            // With 120 columns and 300 samples, startIndex is 180 and samples 180 to 299 are
            // drawn. With 50 samples, all are drawn from index 0.
            val maxVisibleSamples = detailProfile.waveformColumns
            val requestedVisible = min(samples.size, maxVisibleSamples)
            val startIndex = if (samples.size > maxVisibleSamples) {
                samples.size - maxVisibleSamples
            } else {
                0
            }
            for (index in 0 until requestedVisible) {
                val absoluteIndex = startIndex + index
                val amp = samples[absoluteIndex]
                // Positions are divided by (columns - 1), not by the visible count. A full window
                // reaches the right edge, and a partial window fills only the left part: 50 of 120
                // columns ends at width * 49 / 119.
                val xPos = size.width * index / (maxVisibleSamples - 1).toFloat()
                // Amplitude 0 still draws 5% of the height and amplitude 1 draws 90%. For example,
                // 0.5 gives 0.475 of the height, centered on the midline. Values are not clamped,
                // so anything above about 1.12 overflows the strip.
                val barHeight = (0.05f + amp * 0.85f) * size.height
                // Every style draws a wide faint line under a narrow strong line, giving a glow.
                // The widths are raw pixels, not dp, and shrink as detail rises so the denser
                // columns do not merge.
                if (detailProfile.ultraWaveform) {
                    // Narrow core line; intensity shown by opacity.
                    drawLine(
                        color = barColor.copy(alpha = 0.22f),
                        start = Offset(xPos, verticalCenter - barHeight / 2),
                        end = Offset(xPos, verticalCenter + barHeight / 2),
                        strokeWidth = 1.4f,
                        cap = StrokeCap.Butt
                    )
                    drawLine(
                        color = barColor.copy(alpha = 0.92f),
                        start = Offset(xPos, verticalCenter - barHeight / 2),
                        end = Offset(xPos, verticalCenter + barHeight / 2),
                        strokeWidth = 0.65f,
                        cap = StrokeCap.Butt
                    )
                } else if (detailProfile.highWaveform) {
                    drawLine(
                        color = barColor.copy(alpha = 0.35f),
                        start = Offset(xPos, verticalCenter - barHeight / 2),
                        end = Offset(xPos, verticalCenter + barHeight / 2),
                        strokeWidth = 2.4f,
                        cap = StrokeCap.Round
                    )
                    drawLine(
                        color = barColor.copy(alpha = 0.95f),
                        start = Offset(xPos, verticalCenter - barHeight / 2),
                        end = Offset(xPos, verticalCenter + barHeight / 2),
                        strokeWidth = 1f,
                        cap = StrokeCap.Round
                    )
                } else {
                    drawLine(
                        color = barColor.copy(alpha = 0.2f),
                        start = Offset(xPos, verticalCenter - barHeight / 2),
                        end = Offset(xPos, verticalCenter + barHeight / 2),
                        strokeWidth = 5f,
                        cap = StrokeCap.Round
                    )
                    drawLine(
                        color = barColor.copy(alpha = 0.9f),
                        start = Offset(xPos, verticalCenter - barHeight / 2),
                        end = Offset(xPos, verticalCenter + barHeight / 2),
                        strokeWidth = 1.6f,
                        cap = StrokeCap.Round
                    )
                }
            }

            // The playhead marks the newest sample's x position. It moves right while the window
            // is filling and then stays at the right edge once all columns are used.
            if (isRecording && requestedVisible > 0) {
                val markerX = size.width * (requestedVisible - 1) / (maxVisibleSamples - 1).toFloat()
                drawLine(
                    color = colors.error,
                    start = Offset(markerX, 0f),
                    end = Offset(markerX, size.height),
                    strokeWidth = 2.dp.toPx()
                )
                drawCircle(
                    color = colors.error,
                    radius = 4.dp.toPx(),
                    center = Offset(markerX, 8.dp.toPx())
                )
            }
        }
    }
}

/**
 * A fixed frequency label column sits beside a canvas grid of spectrogramColumns by
 * spectrogramRows cells. Each column is one frame and each row is a band read from that frame's
 * bins, with low bands at the bottom.
 */
@Composable
private fun SpectrogramView(
    isRecording: Boolean,
    frames: List<FloatArray>,
    detailProfile: DetailProfile,
    modifier: Modifier = Modifier
) {
    val colors = LocalSoumariColors.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.backgroundDeep)
            .border(1.dp, colors.borderSoft, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .width(32.dp)
                    .fillMaxHeight()
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End
            ) {
                // Static text spread with SpaceBetween. The labels are not computed from bin
                // counts or the row count.
                listOf("20k", "10k", "5k", "2k", "1k", "500").forEach {
                    Text(
                        text = it,
                        color = colors.textMuted,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            Spacer(modifier = Modifier.width(6.dp))
            Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
                val columnCount = detailProfile.spectrogramColumns
                val rowCount = detailProfile.spectrogramRows
                // Cells use fractional widths so the columns exactly span the canvas regardless of
                // its pixel size.
                val cellWidth = size.width / columnCount
                val cellHeight = size.height / rowCount

                // The gradient uses fixed colors rather than theme colors, so the background stays
                // the same across themes.
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color(0xFF04101A),
                            Color(0xFF051824),
                            Color(0xFF03070D)
                        )
                    ),
                    size = size
                )

                // Lines are placed strictly inside the canvas. With 4 lines they fall at 1/5, 2/5,
                // 3/5 and 4/5 of the height.
                val guideLines = if (detailProfile.highSpectrogram || detailProfile.ultraSpectrogram) 5 else 4
                repeat(guideLines) { index ->
                    val y = size.height * (index + 1) / (guideLines + 1f)
                    drawLine(
                        color = colors.borderSoft.copy(alpha = if (detailProfile.ultraSpectrogram) 0.1f else 0.18f),
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1f
                    )
                }

                // Keep the latest N frames, left-padded with empty columns.
                val visibleFrames = if (frames.size >= columnCount) {
                    frames.takeLast(columnCount)
                } else {
                    frames
                }
                // Frames are right-aligned. With 64 columns and 10 frames, column 54 maps to frame
                // 0. Columns 0 to 53 compute negative indices, which getOrNull turns into null, so
                // they get empty arrays and the fallback pattern.
                val paddedFrames = List(columnCount) { index ->
                    visibleFrames.getOrNull(index - (columnCount - visibleFrames.size))
                        ?: FloatArray(0)
                }
                // True if any value in any visible frame exceeds 0.015. Empty padding arrays never
                // count.
                val hasLiveSignal = paddedFrames.any { frame -> frame.any { it > 0.015f } }

                for (columnIndex in 0 until columnCount) {
                    // A column-dependent factor between 0 and 1, used only by the recording
                    // fallback.
                    val baseFreq = 0.5f + 0.5f * sin(columnIndex * 0.18f)
                    val spectrumColumn = paddedFrames[columnIndex]
                    for (rowIndex in 0 until rowCount) {
                        val fallbackAmplitude = 0.5f + 0.5f * sin(columnIndex * 0.18f + rowIndex * 0.27f)
                        val value = if (spectrumColumn.isNotEmpty()) {
                            // Bins are low-frequency first; invert row order
                            // so low frequencies stay at the bottom.
                            val spectrumIndex = (((rowCount - 1 - rowIndex) * spectrumColumn.size) / rowCount)
                            // Rows map to bins by integer division. With 32 rows and 256 bins,
                            // rowIndex 0 reads bin (31 * 256) / 32 = 248 and rowIndex 31 reads bin
                            // 0. The coerce keeps the index in range, and values are clamped to
                            // 0..1.
                            spectrumColumn[spectrumIndex.coerceIn(0, spectrumColumn.size - 1)]
                                .coerceIn(0f, 1f)
                        } else {
                            // No data for this column: faint synthetic pattern,
                            // slightly stronger while recording.
                            if (isRecording) {
                                // While recording the fallback lies in 0.04..0.07, and idle it
                                // lies in 0.015..0.025. Against the 0.045 draw threshold, idle
                                // filler is never painted, and recording filler appears only where
                                // baseFreq * fallbackAmplitude exceeds about 0.167.
                                0.04f + ((baseFreq * fallbackAmplitude * 0.03f))
                            } else {
                                (0.015f + fallbackAmplitude * 0.01f)
                            }
                        }

                        val intensity = value.coerceIn(0f, 1f)
                        // Cells at or below the threshold are skipped, leaving the gradient
                        // visible.
                        if (intensity > 0.045f) {
                            // A linear blue-green ramp that also grows more opaque. For example,
                            // intensity 0.5 gives red 0.035, green 0.47, blue 0.66 and alpha 0.43.
                            val color = Color(
                                red = 0.01f + (0.05f * intensity),
                                green = 0.18f + (0.58f * intensity),
                                blue = 0.36f + (0.6f * intensity),
                                alpha = 0.14f + (0.58f * intensity)
                            )
                            // Each cell is widened by half a pixel to overlap its neighbors and
                            // hide hairline seams caused by fractional cell sizes.
                            drawRect(
                                color = color,
                                topLeft = Offset(columnIndex * cellWidth, rowIndex * cellHeight),
                                size = Size(
                                    cellWidth + 0.5f,
                                    cellHeight + 0.5f
                                )
                            )
                        }
                    }
                }

                // While recording with no value above 0.015 in any visible frame, a faint line is
                // drawn two cell widths from the right edge.
                if (isRecording && !hasLiveSignal) {
                    val x = size.width - (cellWidth * 2f)
                    drawLine(
                        color = colors.accent.copy(alpha = 0.22f),
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = 1.dp.toPx()
                    )
                }
            }
        }
    }
}
