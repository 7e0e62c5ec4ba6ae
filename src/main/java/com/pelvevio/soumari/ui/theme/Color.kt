/*
 * Holds twelve dark and twelve light colour roles as opaque ARGB values, each with a top byte of
 * FF. Each on… colour is for content drawn over its matching role, so change a pair together to
 * keep text readable.
 */
package com.pelvevio.soumari.ui.theme

import androidx.compose.ui.graphics.Color

// Material colour-scheme values that Theme.kt passes to darkColorScheme and lightColorScheme.
val primaryDark = Color(0xFF29D9FF)
val onPrimaryDark = Color(0xFF00363F)
val primaryContainerDark = Color(0xFF004E5A)
val onPrimaryContainerDark = Color(0xFFA6EEFF)
val secondaryDark = Color(0xFFB1CBD2)
val onSecondaryDark = Color(0xFF1C3439)
val secondaryContainerDark = Color(0xFF334A50)
val onSecondaryContainerDark = Color(0xFFCDE7EE)
val tertiaryDark = Color(0xFFFFCC58)
val onTertiaryDark = Color(0xFF3F2E00)
val tertiaryContainerDark = Color(0xFF5B4300)
val onTertiaryContainerDark = Color(0xFFFFDF9E)

/**
 * The light set mirrors the dark one role by role, and its three container colours reuse the dark
 * set's on-container values.
 */
val primaryLight = Color(0xFF00687A)
val onPrimaryLight = Color(0xFFFFFFFF)
val primaryContainerLight = Color(0xFFA6EEFF)
val onPrimaryContainerLight = Color(0xFF001F26)
val secondaryLight = Color(0xFF4A6268)
val onSecondaryLight = Color(0xFFFFFFFF)
val secondaryContainerLight = Color(0xFFCDE7EE)
val onSecondaryContainerLight = Color(0xFF051F24)
val tertiaryLight = Color(0xFF785A00)
val onTertiaryLight = Color(0xFFFFFFFF)
val tertiaryContainerLight = Color(0xFFFFDF9E)
val onTertiaryContainerLight = Color(0xFF261A00)
