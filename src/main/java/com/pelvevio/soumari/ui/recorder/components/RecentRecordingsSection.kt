/*
 * Renders a recent-recordings block: a header row with a clickable "VIEW ALL" label, then either
 * an empty-state box or a short list of rows. RecentRecordingsSection handles layout and the
 * choice between the two states, and passes every tap back out through its two callbacks.
 * RecentRecordingItem builds one row. It caches a formatted date and an on-disk file size per
 * recording, and draws a small decorative bar thumbnail derived from the recording id. All colors
 * come from LocalSoumariColors.current, read once at the top of each composable.
 */
package com.pelvevio.soumari.ui.recorder.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.formatDuration
import com.pelvevio.soumari.ui.theme.LocalSoumariColors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sin

@Composable
fun RecentRecordingsSection(
    recordings: List<Recording>,
    onViewAllClick: () -> Unit,
    onRecordingClick: (Recording) -> Unit
) {
    val colors = LocalSoumariColors.current

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "RECENT RECORDINGS",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
                letterSpacing = 1.4.sp
            )

            Text(
                text = "VIEW ALL >",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = colors.accent,
                modifier = Modifier.clickable(onClick = onViewAllClick)
            )
        }

        // The empty-state box uses the same clip, translucent background and border as an item
        // row, so both states look like the same kind of card.
        if (recordings.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(colors.surfaceSoft.copy(alpha = 0.92f))
                    .border(1.dp, colors.borderSoft, RoundedCornerShape(13.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No recordings yet",
                    fontSize = 12.sp,
                    color = colors.textMuted
                )
            }
        } else {
            // take(3) shows at most the first three entries in the order given, so any recency
            // ordering must already be done by the caller.
            recordings.take(3).forEach { recording ->
                RecentRecordingItem(
                    recording = recording,
                    onClick = { onRecordingClick(recording) }
                )
            }
        }
    }
}

@Composable
private fun RecentRecordingItem(
    recording: Recording,
    onClick: () -> Unit
) {
    val colors = LocalSoumariColors.current

    // Keyed on the timestamp, so the formatter is built only when that value changes. Date(long)
    // reads it as epoch milliseconds. Month names follow the default locale, and the time shown is
    // in the device's default time zone.
    val dateStr = remember(recording.timestamp) {
        val sdf = SimpleDateFormat("MMM dd, yyyy - HH:mm", Locale.getDefault())
        sdf.format(Date(recording.timestamp))
    }

    // The file is read from disk only when the path changes. A file that grows under the same path
    // keeps its old size here. A missing file shows "0.0 MB". For example, 5,242,880 bytes /
    // 1,048,576 = 5.0, shown as "5.0 MB". The decimal separator follows the default locale.
    val fileSizeStr = remember(recording.filePath) {
        val file = File(recording.filePath)
        if (file.exists()) {
            val mb = file.length() / (1024f * 1024f)
            "%.1f MB".format(mb)
        } else {
            "0.0 MB"
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(colors.surfaceSoft.copy(alpha = 0.92f))
            .border(1.dp, colors.borderSoft, RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thin accent stripe on the left edge; fillMaxHeight stretches it to the row's fixed 72dp.
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(colors.accent.copy(alpha = 0.6f))
        )

        Spacer(modifier = Modifier.width(10.dp))

        // Mini Waveform Thumbnail
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(colors.backgroundDeep),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.size(30.dp, 20.dp)) {
                val barsCount = 8
                // Eight bars with seven equal gaps make 15 slots across the canvas width. At 30dp
                // each slot is 2dp wide, and x = i * barWidth * 2 puts bar i in slot 2i, so bar 7
                // ends exactly at the right edge.
                val barWidth = size.width / (barsCount * 2 - 1)
                for (i in 0 until barsCount) {
                    // Adding the id to the index gives each recording its own fixed pattern, so
                    // the bars are decorative and not taken from audio data.
                    val seed = i.toDouble() + recording.id.toDouble()
                    // The height is |sin(seed)| times the canvas height, floored at 4dp. For id 0,
                    // bar 0 gets sin(0) = 0, which is raised to 4dp. Bar 1 gets about 0.841 × 20dp
                    // ≈ 16.8dp.
                    val barHeight = (abs(sin(seed)) * size.height).coerceAtLeast(4.dp.toPx().toDouble()).toFloat()
                    val x = i * barWidth * 2
                    // The top offset of (height − barHeight) / 2 centres each bar vertically, so
                    // bars grow both up and down from the middle.
                    drawRect(
                        color = colors.accent.copy(alpha = 0.7f),
                        topLeft = Offset(x, (size.height - barHeight) / 2f),
                        size = Size(barWidth, barHeight)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // weight(1f) gives this column all leftover width, which pushes the duration/size column
        // to the row's right end. The title is cut to one line so the fixed row height holds.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = recording.title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = colors.textPrimary,
                maxLines = 1
            )
            Text(
                text = dateStr,
                fontSize = 10.sp,
                color = colors.textMuted
            )
            // The sample rate divided by 1000 is shown with a kHz suffix, followed by the bit
            // depth.
            Text(
                text = "${recording.sampleRate / 1000} kHz  ${recording.bitDepth}-bit",
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = colors.accent.copy(alpha = 0.7f)
            )
        }

        Column(
            modifier = Modifier.padding(end = 12.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The raw durationMs value is handed to formatDuration, which produces the displayed
            // text.
            Text(
                text = formatDuration(recording.durationMs),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary
            )
            Text(
                text = fileSizeStr,
                fontSize = 10.sp,
                color = colors.textMuted
            )
        }
    }
}
