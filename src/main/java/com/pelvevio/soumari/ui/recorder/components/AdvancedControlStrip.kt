/*
 * Draws a rounded recorder strip of four equal-width tappable cells (gain, input, noise and text)
 * divided by thin separators. The strip keeps no state of its own: the caller passes in the
 * current gain, noise setting and transcription label, and taps come back through callbacks. A tap
 * therefore changes nothing on screen until the caller recomposes with new arguments. The gain
 * cell draws its own dial. The other three cells share AdvancedControl, which uses accent colours
 * only when its active flag is set.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardVoice
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.soumari.ui.theme.LocalSoumariColors

@Composable
fun AdvancedControlStrip(
    gainDb: Float,
    noiseReductionEnabled: Boolean,
    noiseReductionMode: String = "System",
    transcriptionMode: String = "Auto",
    onGainChange: (Float) -> Unit,
    onNoiseReductionClick: () -> Unit,
    onInputClick: () -> Unit = {},
    onTranscriptionClick: () -> Unit = {},
) {
    val colors = LocalSoumariColors.current
    // The clip and the border use the same 14 dp shape, so the translucent background and its
    // outline meet at the rounded corners. Each cell takes weight 1f, so the four cells split the
    // width equally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surfaceRaised.copy(alpha = 0.88f))
            .border(1.dp, colors.border, RoundedCornerShape(14.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Gain — tap to boost in 6 dB steps, wrapping back to 0 after 24 dB
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // Only the next value is computed here, and the dial advances only once the
                    // caller feeds it back as gainDb. From 0, taps give 6, 12, 18, 24 and then 0.
                    // An off-grid value such as 3 goes 9, 15, 21, 27 and then 0, because any value
                    // at or above 24 resets.
                    val next = if (gainDb >= 24f) 0f else gainDb + 6f
                    onGainChange(next)
                }
                .padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "GAIN",
                color = colors.textMuted,
                fontSize = 9.sp,
                letterSpacing = 1.sp,
            )
            Box(
                modifier = Modifier.size(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.size(20.dp)) {
                    val stroke = 2.dp.toPx()
                    // Grey track: starting at 135° and sweeping 270° clockwise ends at 45°,
                    // leaving a 90° gap centred at the bottom like a knob's range.
                    drawArc(
                        color = colors.border,
                        startAngle = 135f,
                        sweepAngle = 270f,
                        useCenter = false,
                        style = Stroke(stroke, cap = StrokeCap.Round),
                    )
                    // The fill is proportional to 24 dB, the top of the tap cycle, so 12 dB gives
                    // 135°, half of the track, and 24 dB fills it completely.
                    val sweep = (gainDb / 24f) * 270f
                    drawArc(
                        color = colors.accent,
                        startAngle = 135f,
                        sweepAngle = sweep,
                        useCenter = false,
                        style = Stroke(stroke, cap = StrokeCap.Round),
                    )
                    // Small accent dot at the canvas centre, drawn at every gain.
                    drawCircle(
                        color = colors.accent,
                        radius = 1.5.dp.toPx(),
                    )
                }
            }
            // toInt truncates toward zero, so a gain of 4.5 is shown as +4 dB.
            Text(
                text = "+${gainDb.toInt()} dB",
                color = colors.textSecondary,
                fontSize = 10.sp,
            )
        }

        VerticalSeparator()

        // Input
        AdvancedControl(
            label = "INPUT",
            value = "Config",
            icon = Icons.Default.Mic,
            modifier = Modifier.weight(1f),
            onClick = onInputClick,
            active = false,
        )

        VerticalSeparator()

        // Noise
        AdvancedControl(
            label = "NOISE",
            value = if (noiseReductionEnabled) noiseReductionMode else "Off",
            icon = Icons.Default.Waves,
            modifier = Modifier.weight(1f),
            onClick = onNoiseReductionClick,
            active = noiseReductionEnabled,
        )

        VerticalSeparator()

        // Text
        AdvancedControl(
            label = "TEXT",
            value = transcriptionMode,
            icon = Icons.Default.KeyboardVoice,
            modifier = Modifier.weight(1f),
            onClick = onTranscriptionClick,
            active = false,
        )
    }
}

@Composable
private fun VerticalSeparator() {
    val colors = LocalSoumariColors.current
    // Half the parent's height, so 39 dp inside the 78 dp strip, centred vertically by the row's
    // alignment.
    Box(
        modifier = Modifier
            .width(1.dp)
            .fillMaxHeight(0.5f)
            .background(colors.border),
    )
}

/**
 * Shared label, icon and value cell. The default for active is true, but each call in this file
 * passes it explicitly.
 */
@Composable
private fun AdvancedControl(
    label: String,
    value: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    active: Boolean = true,
) {
    val colors = LocalSoumariColors.current
    // Clip comes before clickable so the press ripple stays inside the rounded corners. Padding
    // comes after, so the 4 dp inset still counts as touch area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = colors.textMuted,
            fontSize = 9.sp,
            letterSpacing = 1.sp,
        )
        // No content description is set; the label and value texts are the cell's only wording.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (active) colors.accent else colors.textMuted,
        )
        Text(
            text = value,
            color = if (active) colors.textSecondary else colors.textMuted,
            fontSize = 10.sp,
        )
    }
}
