package com.pelvevio.soumari.ui.theme

/**
 * Each new constant needs a branch in SoumariTheme's exhaustive `when`, or the build fails.
 */
enum class SoumariThemeType {
    MIDNIGHT_CYAN,      // Klasik Premium
    MATRIX_GREEN,       // Pür Siyah Yeşil
    CLASSIC_ANALOG,       // Düz Gri/Beyaz
    HIGH_CONTRAST_OLED,  // Tam Siyah Yüksek Kontrast
    AMBER_STUDIO,        // Kehribar Altın Tonları
    VIOLET_CYBER         // Derin Mor/Neon Pembe
}
