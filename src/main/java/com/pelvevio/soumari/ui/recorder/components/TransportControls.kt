/*
 * Draws the recorder's five-button transport row from three flags: recording, paused and locked.
 * TransportControls works out each button's icon, label, tint, clickability and lock look, then
 * passes them with the caller's callbacks to RoundControl for the small buttons and
 * MainRecordButton for the centre one. The children hold no state of their own except the main
 * button's pulse animation. The lock look applies only while recording, so an idle screen never
 * shows lock icons even when controlsLocked is true.
 */
package com.pelvevio.soumari.ui.recorder.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvevio.soumari.R
import com.pelvevio.soumari.ui.theme.LocalSoumariColors

/**
 * Five-button transport row: PAUSE · STOP · [main REC/STOP] · MARK · MORE.
 *
 * The MORE button opens the sheet with the lock, keep-awake, emergency save, typed marker and
 * note actions; it stays enabled whatever the lock says, so the lock can be lifted there.
 */
@Composable
fun TransportControls(
    isRecording: Boolean,
    isPaused: Boolean,
    onRecordClick: () -> Unit,
    onPauseClick: () -> Unit,
    onStopClick: () -> Unit,
    onMarkClick: () -> Unit,
    onMoreClick: () -> Unit,
    controlsLocked: Boolean,
) {
    val colors = LocalSoumariColors.current

    // SpaceEvenly puts equal gaps around all five buttons, including the row's outer edges, and
    // the 106dp main button sets the row's height.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label follow isPaused, so the same callback serves both pause and resume.
        // It is clickable only while recording and unlocked. With controlsLocked true while idle,
        // the button is disabled and muted but shows no lock.
        RoundControl(
            icon = if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
            label = if (isPaused) "RESUME" else "PAUSE",
            tint = if (isRecording) colors.accent else colors.textMuted,
            enabled = isRecording && !controlsLocked,
            locked = controlsLocked && isRecording,
            onClick = onPauseClick,
        )
        RoundControl(
            icon = Icons.Filled.Stop,
            label = "STOP",
            tint = if (isRecording) colors.textPrimary else colors.textMuted,
            enabled = isRecording && !controlsLocked,
            locked = controlsLocked && isRecording,
            onClick = onStopClick,
        )
        // No enabled flag is passed, so this button stays clickable whenever it isn't locked. That
        // means it accepts a tap to start recording while idle even if controlsLocked is true.
        MainRecordButton(
            isRecording = isRecording,
            locked = controlsLocked && isRecording,
            onClick = onRecordClick,
        )
        RoundControl(
            icon = Icons.Filled.BookmarkBorder,
            label = "MARK",
            tint = if (isRecording) colors.textSecondary else colors.textMuted,
            enabled = isRecording && !controlsLocked,
            locked = controlsLocked && isRecording,
            onClick = onMarkClick,
        )
        // Always enabled and never locked, so MORE stays reachable while the controls are locked.
        RoundControl(
            icon = Icons.Filled.MoreHoriz,
            label = "MORE",
            tint = colors.textSecondary,
            enabled = true,
            locked = false,
            onClick = onMoreClick,
        )
    }
}

/**
 * Draws a 54dp circle above a small caption. When locked, the fill and border drop to about half
 * alpha and the icon becomes a muted lock.
 */
@Composable
private fun RoundControl(
    icon: ImageVector,
    label: String,
    tint: androidx.compose.ui.graphics.Color,
    enabled: Boolean = true,
    locked: Boolean = false,
    onClick: () -> Unit = {},
) {
    val colors = LocalSoumariColors.current
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(if (locked) colors.surfaceRaised.copy(alpha = 0.48f) else colors.surfaceRaised)
                .border(1.dp, if (locked) colors.border.copy(alpha = 0.45f) else colors.border, CircleShape)
                .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The content description stays as the label even when the lock icon replaces the
            // normal one.
            Icon(
                imageVector = if (locked) Icons.Filled.Lock else icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = if (locked) colors.textMuted else tint,
            )
        }
        // The caption is always muted, whatever tint the icon gets.
        Text(
            text = label,
            color = colors.textMuted,
            fontSize = 10.sp,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Big main control: outer radial glow + custom REC / STOP iconography.
 * Pulsates softly while recording.
 */
@Composable
private fun MainRecordButton(
    isRecording: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalSoumariColors.current
    // The transition runs in every state. Only the glow radius reads it, and only while recording.
    val infinite = rememberInfiniteTransition(label = "recordPulse")
    // The scale eases linearly from 1.0 to 1.12 over 1200 ms and back again, so one full pulse
    // takes 2400 ms.
    val pulseScale by infinite.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )

    // Locking only removes the click handler. The glow and the artwork still draw.
    Box(
        modifier = Modifier
            .size(106.dp)
            .then(if (!locked) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Glow
        androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
            // For the 106dp square, r is 53dp. At the peak of the pulse the glow radius is 53 ×
            // 1.12 ≈ 59.4dp, which is wider than the box's half-width.
            val r = size.minDimension / 2f
            // The gradient fades from the glow colour at 45% alpha at the centre to fully
            // transparent at its edge.
            val glow = androidx.compose.ui.graphics.Brush.radialGradient(
                colors = listOf(
                    colors.errorGlow.copy(alpha = 0.45f),
                    androidx.compose.ui.graphics.Color.Transparent,
                ),
                radius = r * (if (isRecording) pulseScale else 1f),
            )
            drawCircle(
                brush = glow,
                radius = r * (if (isRecording) pulseScale else 1f),
            )
        }

        // Drawn record/stop artwork.
        Image(
            painter = painterResource(
                id = if (isRecording) R.drawable.ic_stop else R.drawable.ic_record,
            ),
            contentDescription = if (isRecording) "Stop" else "Record",
            modifier = Modifier.fillMaxSize(0.85f),
        )

        // The overlay covers the same 85% area as the artwork, darkening it with 40% black and
        // showing a white lock. Its null content description leaves the image's "Stop" or "Record"
        // as the spoken label.
        if (locked) {
            Box(
                modifier = Modifier
                    .fillMaxSize(0.85f)
                    .clip(CircleShape)
                    .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.40f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.82f),
                )
            }
        }
    }
}
