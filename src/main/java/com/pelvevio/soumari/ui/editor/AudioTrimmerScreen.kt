/*
 * Builds a screen for choosing a start and end time within a recording and handing them to
 * caller-supplied callbacks. When it enters composition, and again whenever the file path changes,
 * it decodes short slices of the recording, scores each slice's loudness and scales the scores
 * into bar heights for a canvas waveform. The selection lives in two state values owned by
 * AudioTrimmerScreen. TrimmerOverlay maps those values to pixels, draws the dimmed margins, the
 * selection frame and an optional playhead, and reports handle drags back through onStartChange
 * and onEndChange. Auto-trim, preview and save send the current selection outward, and a non-null
 * trimProgress replaces the time readouts with a progress bar.
 */
package com.pelvevio.soumari.ui.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.transcribe.AudioConverter
import com.pelvevio.soumari.ui.formatDurationPrecise
import com.pelvevio.soumari.ui.theme.LocalSoumariColors
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The Visual Trimmer screen.
 */
@Composable
fun AudioTrimmerScreen(
    recording: Recording,
    onBack: () -> Unit,
    onAutoTrim: (onResult: (Long, Long) -> Unit) -> Unit,
    onSave: (startMs: Long, endMs: Long) -> Unit,
    trimProgress: Float? = null,
    isShowingPreview: Boolean = false,
    previewPlaybackMs: Long = 0L,
    onTogglePreview: (startMs: Long, endMs: Long) -> Unit,
) {
    val colors = LocalSoumariColors.current
    val durationMs = recording.durationMs
    
    // The selection starts as the whole recording. These states are remembered without keys, so
    // they persist across recompositions and are not reset if a different recording is passed in
    // later.
    var startTimeMs by remember { mutableLongStateOf(0L) }
    var endTimeMs by remember { mutableLongStateOf(durationMs) }
    var waveformData by remember { mutableStateOf<List<Float>>(emptyList()) }

    // The effect is keyed on the file path, so the waveform is computed once per file rather than
    // on every recomposition. Until it finishes, waveformData stays empty and the canvas draws
    // placeholder bars.
    LaunchedEffect(recording.filePath) {
        val bucketCount = 160
        val totalMs = recording.durationMs.coerceAtLeast(1L)
        // The recording is split into 160 steps of at least 100 ms each. For a 60 s recording,
        // 60000 / 160 gives 375 ms. For a 10 s recording, 10000 / 160 gives 62 ms, which is raised
        // to 100 ms.
        val stepMs = (totalMs / bucketCount).coerceAtLeast(100L)
        // Each slice decodes at most 500 ms. For a 120 s recording the step is 750 ms, so only the
        // first 500 ms of each step contributes to its bar.
        val durationMsPerBucket = stepMs.coerceIn(100L, 500L)

        // Slices start at index × stepMs. When the step was raised to 100 ms, indices near 160
        // start past the end of the audio. Those slices are trimmed by the take below: for 10 s,
        // ceil(10000 / 100) keeps 100 buckets.
        val rawBuckets = (0 until bucketCount).map { index ->
            val samples = AudioConverter.decodeFlacTo16kHzMono(
                flacFile = File(recording.filePath),
                startTimeMs = index * stepMs,
                durationMsLimit = durationMsPerBucket,
            )
            // A slice that decodes to nothing scores zero. After scaling, it is lifted to the 0.04
            // floor, so it still shows a short bar.
            if (samples.isEmpty()) {
                0f
            } else {
                // The score blends average energy (RMS, weighted 0.65) with the single loudest
                // sample (weighted 0.35). Brief clicks therefore raise a bar without dominating
                // it.
                val rms = sqrt(samples.map { it * it }.average()).toFloat()
                val peak = samples.maxOf { abs(it) }
                (rms * 0.65f) + (peak * 0.35f)
            }
        }
            // Buckets that start past the end are dropped, so the bars spread over the recording alone.
            .take(((totalMs + stepMs - 1) / stepMs).toInt())

        // Zero buckets are excluded, so silent stretches do not pull the reference level down.
        val sorted = rawBuckets.filter { it > 0f }.sorted()
        // The reference is the 95th-percentile nonzero score. With 100 nonzero scores, lastIndex
        // 99 × 0.95 = 94.05, which truncates to index 94. A few loud outliers above it just clip
        // at full height. If every bucket is zero, the reference falls back to 1.
        val reference = sorted.getOrNull((sorted.lastIndex * 0.95f).toInt()) ?: sorted.lastOrNull() ?: 1f
        // Each score is divided by the reference and clamped to 0.04..1. The 0.0001 floor keeps
        // the divisor above zero.
        waveformData = rawBuckets.map { (it / reference.coerceAtLeast(0.0001f)).coerceIn(0.04f, 1f) }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Visual Trimmer", color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.textPrimary)
                    }
                },
                actions = {
                    IconButton(onClick = { 
                        onAutoTrim { s, e ->
                            startTimeMs = s
                            // The auto-trim action is handed a callback that overwrites both ends
                            // of the selection at once with whatever range the caller computes.
                            endTimeMs = e
                        }
                    }) {
                        Icon(Icons.Filled.AutoAwesome, "Auto-Trim", tint = colors.accent)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background)
            )
        },
        containerColor = colors.background,
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(recording.title, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(recording.category, color = colors.accent, fontSize = 14.sp)
            
            Spacer(modifier = Modifier.height(48.dp))
            
            // Preview Button
            Box(modifier = Modifier.padding(bottom = 16.dp), contentAlignment = Alignment.Center) {
                // Preview gets the current selection on every tap. isShowingPreview, supplied by
                // the caller, only switches the icon and tint; this screen keeps no playback state
                // of its own.
                FloatingActionButton(
                    onClick = { onTogglePreview(startTimeMs, endTimeMs) },
                    modifier = Modifier.size(56.dp),
                    shape = CircleShape,
                    containerColor = colors.surfaceRaised,
                    contentColor = if (isShowingPreview) colors.accent else Color.White,
                ) {
                    Icon(if (isShowingPreview) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Preview Selection")
                }
            }
            
            // Waveform + Trimmer Handles
            Box(modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp)).background(colors.surfaceRaised.copy(alpha = 0.5f)).border(1.dp, colors.border, RoundedCornerShape(16.dp)), contentAlignment = Alignment.TopStart) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val centerY = size.height / 2
                    val barWidth = 4.dp.toPx()
                    val spacing = 2.dp.toPx()
                    
                    if (waveformData.isEmpty()) {
                        // The placeholder fills the width at a fixed pitch of 6 dp (4 dp bar plus
                        // 2 dp gap), each bar faint and 10% of the canvas height.
                        val barCount = (size.width / (barWidth + spacing)).toInt()
                        repeat(barCount) { i ->
                            val h = size.height * 0.1f
                            val x = i * (barWidth + spacing)
                            drawRoundRect(
                                color = colors.accent.copy(alpha = 0.1f),
                                topLeft = Offset(x, centerY - h / 2),
                                size = Size(barWidth, h),
                                cornerRadius = CornerRadius(2.dp.toPx())
                            )
                        }
                    } else {
                        // Bar height is 80% of the canvas height times the scaled value, and never
                        // below 4 dp. The left edge of bar i sits at i / totalBars of the width.
                        val totalBars = waveformData.size
                        waveformData.forEachIndexed { i, value ->
                            val h = max(size.height * value * 0.8f, 4.dp.toPx())
                            // Bars are spread in proportion across the width instead of at a fixed
                            // pitch, so all 160 bars always fit the canvas.
                            // A recording under 16 s has fewer, one for each bucket that starts within it.
                            val x = (i.toFloat() / totalBars) * size.width
                            drawRoundRect(
                                color = colors.accent.copy(alpha = 0.4f),
                                topLeft = Offset(x, centerY - h / 2),
                                size = Size(barWidth, h),
                                cornerRadius = CornerRadius(2.dp.toPx())
                            )
                        }
                    }
                }
                
                // The overlay is stacked over the canvas in the same clipped box. Its drags write
                // straight into the screen's start and end states, which in turn redraw the
                // overlay.
                TrimmerOverlay(
                    totalDurationMs = durationMs,
                    startTimeMs = startTimeMs,
                    endTimeMs = endTimeMs,
                    previewPlaybackMs = if (isShowingPreview) previewPlaybackMs else null,
                    onStartChange = { startTimeMs = it },
                    onEndChange = { endTimeMs = it }
                )
            }
            
            Spacer(modifier = Modifier.height(32.dp))
            
            // While trimProgress is non-null, the progress bar replaces the time readouts. Its
            // label truncates the percentage, so 0.427 shows as 42%.
            if (trimProgress != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    LinearProgressIndicator(
                        progress = { trimProgress },
                        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                        color = colors.accent,
                        trackColor = colors.border
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Processing FLAC... ${(trimProgress * 100).toInt()}%", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    TimeColumn("START", startTimeMs, durationMs)
                    // Duration is derived from the two selection states rather than stored. The
                    // recording's full length is passed along to formatDurationPrecise, as it is
                    // for the other two columns.
                    TimeColumn("DURATION", endTimeMs - startTimeMs, durationMs)
                    TimeColumn("END", endTimeMs, durationMs)
                }
            }

            // The weighted spacer takes all leftover height, pinning the button row to the bottom
            // of the column.
            Spacer(modifier = Modifier.weight(1f))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f).height(56.dp), shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, colors.border), colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textPrimary)) { Text("Cancel") }
                Button(onClick = { onSave(startTimeMs, endTimeMs) }, modifier = Modifier.weight(1f).height(56.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = colors.accent)) { Text("Save Trim") }
            }
        }
    }
}

/**
 * Shows one labelled time value, formatted by formatDurationPrecise with the recording's full
 * duration.
 */
@Composable
private fun TimeColumn(label: String, timeMs: Long, totalDuration: Long) {
    val colors = LocalSoumariColors.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = colors.textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(text = formatDurationPrecise(timeMs, totalDuration), color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Converts a millisecond selection into pixel positions across the available width. It draws the
 * dimmed regions outside the selection, a frame around it, an optional playhead and two draggable
 * handles. It never mutates the times itself; all changes flow out through the two callbacks.
 */
@Composable
private fun TrimmerOverlay(
    totalDurationMs: Long,
    startTimeMs: Long,
    endTimeMs: Long,
    previewPlaybackMs: Long? = null,
    onStartChange: (Long) -> Unit,
    onEndChange: (Long) -> Unit
) {
    val density = LocalDensity.current
    val colors = LocalSoumariColors.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val containerWidthPx = constraints.maxWidth.toFloat()
        val safeTotalDuration = totalDurationMs.coerceAtLeast(1L)
        // Positions scale linearly with time. For a 60000 ms recording in a 1000 px box, a start
        // of 15000 ms maps to 250 px.
        val startX = (startTimeMs.toFloat() / safeTotalDuration) * containerWidthPx
        val endX = (endTimeMs.toFloat() / safeTotalDuration) * containerWidthPx
        // The smallest allowed selection is the pixel width of 500 ms, kept between 8 px and the
        // full width. For 60 s in 1000 px, that is 8.33 px. For 2 s, it is 250 px.
        val minWindowPx = (containerWidthPx * (500f / safeTotalDuration)).coerceAtLeast(8f).coerceAtMost(containerWidthPx)
        
        // Persist the exact finger drag X during a gesture.
        val startHandleDragX = remember { mutableFloatStateOf(0f) }
        // The end handle's drag position is seeded with the width measured on first composition;
        // this remember has no key on the width.
        val endHandleDragX = remember { mutableFloatStateOf(containerWidthPx) }
        
        // The dimmed left margin runs from 0 to startX.
        Box(modifier = Modifier.fillMaxHeight().width(with(density) { startX.toDp() }).background(Color.Black.copy(alpha = 0.5f)))
        // The right margin is shifted to endX and then fills the full width. The part that runs
        // past the edge is cut off by the clip on the enclosing waveform box.
        Box(modifier = Modifier.fillMaxHeight().offset(x = with(density) { endX.toDp() }).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)))
        Box(modifier = Modifier.fillMaxHeight().offset(x = with(density) { startX.toDp() }).width(with(density) { (endX - startX).toDp() }).border(2.dp, colors.highlight, RoundedCornerShape(2.dp)))
        
        if (previewPlaybackMs != null) {
            // The playhead uses the same time-to-pixel scale as the handles, so it lines up with
            // the selection frame.
            val playX = (previewPlaybackMs.toFloat() / safeTotalDuration) * containerWidthPx
            Box(modifier = Modifier.fillMaxHeight().offset(x = with(density) { playX.toDp() }).width(2.dp).background(colors.accent))
        }

        // The handler is rebuilt whenever a handle position, the width, the minimum window, the
        // duration or the callback changes. The remembered drag state is passed in rather than
        // recreated, so it persists across those rebuilds.
        val startDragHandler = remember(startX, endX, containerWidthPx, minWindowPx, safeTotalDuration, onStartChange) {
            startHandleDragHandler(
                startX = startX,
                dragX = startHandleDragX,
                endX = endX,
                minWindowPx = minWindowPx,
                containerWidthPx = containerWidthPx,
                totalDurationMs = safeTotalDuration,
                onStartChange = onStartChange,
            )
        }
        
        // The 24×48 dp handle is centred on startX and on the vertical middle by subtracting half
        // its size. pointerInput uses the same keys as the handler, so the gesture block restarts
        // with current bounds.
        Box(
            modifier = Modifier
                .size(24.dp, 48.dp)
                .offset(x = with(density) { startX.toDp() } - 12.dp, y = with(density) { (constraints.maxHeight / 2).toDp() } - 24.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colors.highlight)
                .pointerInput(startX, endX, containerWidthPx, minWindowPx, safeTotalDuration, block = startDragHandler),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.width(2.dp).height(20.dp).background(Color.Black.copy(alpha = 0.3f)))
        }

        // The end handler receives the same bounds as the start handler, mirrored, and reports
        // through onEndChange.
        val endDragHandler = remember(startX, endX, containerWidthPx, minWindowPx, safeTotalDuration, onEndChange) {
            endHandleDragHandler(
                endX = endX,
                dragX = endHandleDragX,
                startX = startX,
                minWindowPx = minWindowPx,
                containerWidthPx = containerWidthPx,
                onEndChange = onEndChange,
                totalDurationMs = safeTotalDuration,
            )
        }

        // The end handle is laid out like the start handle but centred on endX, with its gesture
        // block keyed the same way.
        Box(
            modifier = Modifier
                .size(24.dp, 48.dp)
                .offset(x = with(density) { endX.toDp() } - 12.dp, y = with(density) { (constraints.maxHeight / 2).toDp() } - 24.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colors.highlight)
                .pointerInput(startX, endX, containerWidthPx, minWindowPx, safeTotalDuration, block = endDragHandler),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.width(2.dp).height(20.dp).background(Color.Black.copy(alpha = 0.3f)))
        }
    }
}
