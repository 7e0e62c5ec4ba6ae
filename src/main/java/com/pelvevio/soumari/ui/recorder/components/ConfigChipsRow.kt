/*
 * Shows a row of recording-settings chips: input source, bit depth, sample rate and remaining
 * time. ConfigChipsRow formats the raw values into labels and passes each to ConfigChip, which
 * draws a rounded, bordered, clickable pill using colors from LocalSoumariColors.
 */
package com.pelvevio.soumari.ui.recorder.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.soumari.ui.theme.LocalSoumariColors

@Composable
fun ConfigChipsRow(
    bitDepth: Int,
    sampleRate: Int,
    channels: Int,
    remainingTime: String
) {
    // Weights total 4.2, so after the three 8dp gaps the mic chip gets 1.35/4.2, about 32% of the
    // width, and each format chip about 21%.
    Row(
        Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only a value of exactly 2 adds "(Stereo)"; 1 or any other count shows the plain label.
        ConfigChip(
            if (channels == 2) "Internal Mic (Stereo)" else "Internal Mic",
            Icons.Default.Mic,
            Modifier.weight(1.35f)
        )
        ConfigChip("$bitDepth-bit", null, Modifier.weight(0.9f))
        // Integer division truncates, so 44100 shows "44 kHz" and 48000 shows "48 kHz".
        ConfigChip("${sampleRate / 1000} kHz", null, Modifier.weight(0.9f))
        ConfigChip(remainingTime, null, Modifier.weight(1.05f), greenDot = true)
    }
}

/**
 * modifier has no default, so it must always be given; no call here passes onClick, so the click
 * does nothing.
 */
@Composable
private fun ConfigChip(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier,
    greenDot: Boolean = false,
    onClick: () -> Unit = {}
) {
    val colors = LocalSoumariColors.current
    // clip comes before background so the fill follows the 9dp corners, and padding comes last so
    // it stays inside the clickable area.
    Row(
        modifier
            .height(30.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(colors.surfaceSoft.copy(alpha = 0.88f))
            .border(1.dp, colors.borderSoft, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let {
            Icon(it, null, Modifier.size(14.dp), tint = colors.accent)
            Spacer(Modifier.width(5.dp))
        }
        if (greenDot) {
            Box(
                Modifier.size(6.dp).clip(CircleShape).background(colors.success)
            )
            Spacer(Modifier.width(5.dp))
        }
        // If a long label wraps, two 12sp lines (24sp) still fit in the 30dp height at default
        // font scale.
        Text(
            text,
            color = colors.textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp
        )
    }
}
