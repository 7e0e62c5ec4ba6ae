/*
 * Draws the fixed-height header bar: a settings button at the start, an enlarged logo in the
 * centre with the app version above it, and a PRO badge at the end. Only the settings button takes
 * input, and it passes taps to the caller's onSettingsClick. The version string is read once from
 * the package manager and kept across recompositions. All children share one Box, and zIndex keeps
 * the buttons and the version label drawn over the scaled logo.
 */
package com.pelvevio.soumari.ui.recorder.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.rounded.Diamond
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.zIndex
import com.pelvevio.soumari.R
import com.pelvevio.soumari.ui.theme.LocalSoumariColors

/**
 * Applied through graphicsLayer, so it enlarges only the drawing and not the measured size: the
 * 45dp-tall logo is painted about 112.5dp tall but still takes 45dp of layout.
 */
private const val HeaderLogoScale = 2.5f
/**
 * Shared by the Box and the logo, so the unscaled logo exactly fills the header height.
 */
private val HeaderLogoHeight = 45.dp

@Composable
fun HeaderBar(onSettingsClick: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalSoumariColors.current
    
    // Falls back to "v1.0.0" when the package version can't be read
    val versionName = remember {
        // getPackageInfo throws when the package name isn't found, and the catch turns that and
        // any other failure into the fallback label.
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "v${info.versionName ?: "1.0.0"}"
        } catch (e: Exception) { "v1.0.0" }
    }

    // The Box doesn't clip, so the scaled logo and the version label draw past its top edge; the
    // label is offset 26dp up from the centre of this 45dp box, so its centre lands at 22.5 − 26 =
    // −3.5dp.
    Box(
        Modifier.fillMaxWidth().height(HeaderLogoHeight)
    ) {
        // Clip comes before background, so the raised fill follows the 12dp corners; zIndex 1
        // keeps the button drawn over the logo, which stays at the default 0.
        IconButton(
            onClick = onSettingsClick,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surfaceRaised)
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .zIndex(1f)
        ) {
            Icon(Icons.Default.Settings, "Settings", Modifier.size(24.dp), tint = colors.textPrimary)
        }

        // Logo scaled up beyond its layout bounds
        Image(
            painter = painterResource(id = R.drawable.soumari_logo),
            contentDescription = "Soumari Logo",
            modifier = Modifier
                .align(Alignment.Center)
                .height(HeaderLogoHeight)
                .wrapContentWidth(unbounded = true)
                .graphicsLayer { scaleX = HeaderLogoScale; scaleY = HeaderLogoScale },
            contentScale = ContentScale.Fit
        )

        // Version label
        Text(
            text = versionName,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-26).dp)
                .zIndex(2f),
            color = colors.accent.copy(alpha = 0.5f),
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp
        )

        // Display-only badge with no click handler; its zIndex of 1 keeps it above the enlarged
        // logo where the two overlap.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.highlight.copy(alpha = 0.16f))
                .border(1.dp, colors.highlight.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 7.dp)
                .zIndex(1f),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null description marks the icon as decorative, so accessibility services read only
            // the PRO text beside it.
            Icon(
                imageVector = Icons.Rounded.Diamond,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.highlight
            )
            Text("PRO", color = colors.highlight, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
