package com.pelvevio.soumari

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.installSplashScreen
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.pelvevio.soumari.ui.RecordingViewModel
import com.pelvevio.soumari.ui.SoumariApp
import com.pelvevio.soumari.ui.theme.SoumariTheme
import com.pelvevio.soumari.ui.theme.SoumariThemeType
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt needs this annotation to inject the view model obtained below.
 */
@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val viewModel: RecordingViewModel = hiltViewModel()
            val themeTypeStr by viewModel.themeType.collectAsState()
            // The theme is stored as a name, and valueOf throws on names that don't match, so
            // anything unknown falls back to MIDNIGHT_CYAN.
            val themeType = try {
                SoumariThemeType.valueOf(themeTypeStr)
            } catch (e: Exception) {
                SoumariThemeType.MIDNIGHT_CYAN
            }

            SoumariTheme(themeType = themeType) {
                SoumariApp(viewModel)
            }
        }
    }
}
