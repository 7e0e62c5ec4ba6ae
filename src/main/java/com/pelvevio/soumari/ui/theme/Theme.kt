/*
 * Chooses two independent colour sets: a Material 3 scheme from the dark-mode flag and
 * dynamic-colour support, and a Soumari palette from the theme type alone. The palette is provided
 * through LocalSoumariColors around MaterialTheme, so content can read both sets. After each
 * composition, the status bar icon appearance is set from the dark-mode flag.
 */
package com.pelvevio.soumari.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Only the primary, secondary and tertiary roles are set; all other roles keep the darkColorScheme
 * defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = primaryDark,
    onPrimary = onPrimaryDark,
    primaryContainer = primaryContainerDark,
    onPrimaryContainer = onPrimaryContainerDark,
    secondary = secondaryDark,
    onSecondary = onSecondaryDark,
    secondaryContainer = secondaryContainerDark,
    onSecondaryContainer = onSecondaryContainerDark,
    tertiary = tertiaryDark,
    onTertiary = onTertiaryDark,
    tertiaryContainer = tertiaryContainerDark,
    onTertiaryContainer = onTertiaryContainerDark
)

private val LightColorScheme = lightColorScheme(
    primary = primaryLight,
    onPrimary = onPrimaryLight,
    primaryContainer = primaryContainerLight,
    onPrimaryContainer = onPrimaryContainerLight,
    secondary = secondaryLight,
    onSecondary = onSecondaryLight,
    secondaryContainer = secondaryContainerLight,
    onSecondaryContainer = onSecondaryContainerLight,
    tertiary = tertiaryLight,
    onTertiary = onTertiaryLight,
    tertiaryContainer = tertiaryContainerLight,
    onTertiaryContainer = onTertiaryContainerLight
)

@Composable
fun SoumariTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    themeType: SoumariThemeType = SoumariThemeType.MIDNIGHT_CYAN,
    content: @Composable () -> Unit
) {
    // Seçilen temaya göre custom renkleri belirle
    val soumariColors = when (themeType) {
        // Each enum constant maps to one palette, and this when is used as an expression, so
        // adding a constant without a branch fails to compile.
        SoumariThemeType.MIDNIGHT_CYAN -> MidnightCyanColors
        SoumariThemeType.MATRIX_GREEN -> MatrixGreenColors
        SoumariThemeType.CLASSIC_ANALOG -> ClassicAnalogColors
        SoumariThemeType.HIGH_CONTRAST_OLED -> HighContrastOledColors
        SoumariThemeType.AMBER_STUDIO -> AmberStudioColors
        SoumariThemeType.VIOLET_CYBER -> VioletCyberColors
    }

    val colorScheme = when {
        // Dynamic schemes need Android 12 (API S). For example, with dynamicColor true on API 30
        // and darkTheme true, this branch is skipped and DarkColorScheme is used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    val view = LocalView.current
    // Layout previews run in edit mode, where the context is not an Activity, so the window work
    // is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the window change is applied only
        // once a composition is committed. The cast below requires the view's context to be the
        // Activity itself.
        SideEffect {
            val window = (view.context as Activity).window
            val insetsController = WindowCompat.getInsetsController(window, view)
            // A light appearance draws dark status bar icons for a light theme. It follows
            // darkTheme and never themeType.
            insetsController.isAppearanceLightStatusBars = !darkTheme
        }
    }

    CompositionLocalProvider(LocalSoumariColors provides soumariColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
