/*
 * Defines the sixteen-slot palette type, the composition local that carries the active palette,
 * and the six palettes that SoumariTheme picks between by theme type. Every palette passes its
 * colours by position, so each Color lands in the property at that position in the constructor.
 * Inserting or reordering a constructor parameter therefore shifts colours into different roles in
 * every palette at once. MidnightCyanColors is the same instance as PremiumOledColors, so those
 * two always match. recordRed stores nothing and returns whatever error colour the palette holds.
 */
package com.pelvevio.soumari.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The sixteen colours of one palette, in the order the palettes below pass them.
 */
data class SoumariColors(
    val background: Color,
    val backgroundDeep: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val surfaceRaised: Color,
    val border: Color,
    val borderSoft: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val error: Color,
    val errorGlow: Color,
    val success: Color,
    val warning: Color,
    val highlight: Color
) {
    // The delete buttons read the record colour, which is the palette's error red.
    val recordRed: Color get() = error
}

/**
 * Composables read the active palette through LocalSoumariColors.current, and SoumariTheme
 * supplies the value with CompositionLocalProvider. Because this is a static local, reads are not
 * tracked. Changing the provided palette recomposes all content under the provider, not only the
 * composables that read it, which suits a value that changes only when the theme type is switched.
 */
val LocalSoumariColors = staticCompositionLocalOf<SoumariColors> {
    // This default is used when no provider is above the reader, such as a composable shown
    // outside SoumariTheme. All sixteen slots, and so recordRed too, are Color.Unspecified rather
    // than any palette's colours.
    SoumariColors(
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified
    )
}

// 1. Premium OLED (Varsayılan)
val PremiumOledColors = SoumariColors(
    Color(0xFF05090D),
    Color(0xFF020507),
    Color(0xFF091017),
    Color(0xFF0D151D),
    Color(0xFF111B24),
    Color(0xFF26313C),
    Color(0xFF17232D),
    Color(0xFFEAF2F8),
    Color(0xFFA8B2BC),
    Color(0xFF6F7B86),
    Color(0xFF29D9FF),
    Color(0xFFFF334D),
    Color(0xFFFF003C),
    Color(0xFF45F26F),
    Color(0xFFFFD447),
    Color(0xFFFFCC58)
)

// 2. Gece Yarısı Camgöbeği
val MidnightCyanColors = PremiumOledColors

// 3. Matris Yeşili
val MatrixGreenColors = SoumariColors(
    Color(0xFF000A00),
    Color(0xFF000500),
    Color(0xFF001500),
    Color(0xFF001A00),
    Color(0xFF002200),
    Color(0xFF003300),
    Color(0xFF002A00),
    Color(0xFF00FF41),
    Color(0xFF008F11),
    Color(0xFF003B00),
    Color(0xFF00FF41),
    Color(0xFFFF334D),
    Color(0xFFFF003C),
    Color(0xFF00FF41),
    Color(0xFFFFD447),
    Color(0xFF00FF41)
)

// 4. Klasik Analog+
val ClassicAnalogColors = SoumariColors(
    Color(0xFF1A1A1A),
    Color(0xFF121212),
    Color(0xFF242424),
    Color(0xFF2A2A2A),
    Color(0xFF323232),
    Color(0xFF444444),
    Color(0xFF383838),
    Color(0xFFE0E0E0),
    Color(0xFFB0B0B0),
    Color(0xFF808080),
    Color(0xFFFFA500),
    Color(0xFFCF6679),
    Color(0xFFFF0000),
    Color(0xFF03DAC6),
    Color(0xFFFDD835),
    Color(0xFFFFCC58)
)

// 5. Yüksek Karşıtlıklı OLED
val HighContrastOledColors = SoumariColors(
    Color(0xFF000000),
    Color(0xFF000000),
    Color(0xFF121212),
    Color(0xFF1E1E1E),
    Color(0xFF2C2C2C),
    Color(0xFFFFFFFF),
    Color(0xFFB0B0B0),
    Color(0xFFFFFFFF),
    Color(0xFFE0E0E0),
    Color(0xFFA0A0A0),
    Color(0xFFFFFFFF),
    Color(0xFFFF0000),
    Color(0xFFFF0000),
    Color(0xFF00FF00),
    Color(0xFFFFFF00),
    Color(0xFFFFFFFF)
)

// 6. Kehribar Stüdyo
val AmberStudioColors = SoumariColors(
    Color(0xFF120C00),
    Color(0xFF0A0700),
    Color(0xFF1A1300),
    Color(0xFF221800),
    Color(0xFF2B1E00),
    Color(0xFF553C00),
    Color(0xFF3D2A00),
    Color(0xFFFFD180),
    Color(0xFFFFB74D),
    Color(0xFF8D6E63),
    Color(0xFFFFAB40),
    Color(0xFFFF5252),
    Color(0xFFFF1744),
    Color(0xFF66BB6A),
    Color(0xFFFDD835),
    Color(0xFFFFD54F)
)

// 7. Siber Mor
val VioletCyberColors = SoumariColors(
    Color(0xFF0A0012),
    Color(0xFF05000A),
    Color(0xFF15001D),
    Color(0xFF1A0025),
    Color(0xFF220032),
    Color(0xFF4A0062),
    Color(0xFF38004D),
    Color(0xFFE040FB),
    Color(0xFFD500F9),
    Color(0xFF7E57C2),
    Color(0xFFB388FF),
    Color(0xFFFF1744),
    Color(0xFFFF003C),
    Color(0xFF00E678),
    Color(0xFFFFEA00),
    Color(0xFFE040FB)
)
