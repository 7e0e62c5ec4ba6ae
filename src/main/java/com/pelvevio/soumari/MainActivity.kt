package com.pelvevio.soumari

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.pelvevio.soumari.ui.AuthErrorSnackbar
import com.pelvevio.soumari.ui.BiometricHelper
import com.pelvevio.soumari.ui.RecordingViewModel
import com.pelvevio.soumari.ui.SoumariApp
import com.pelvevio.soumari.ui.theme.SoumariTheme
import com.pelvevio.soumari.ui.theme.SoumariThemeType
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt needs this annotation to inject the view model obtained below.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    // The same instance that hiltViewModel() hands to the content; the splash screen reads it.
    private val lockViewModel: RecordingViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
            // The splash stays until the stored lock setting is known; the content shows nothing before.
            .setKeepOnScreenCondition { lockViewModel.biometricLock.value == null }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val viewModel: RecordingViewModel = hiltViewModel()
            val themeTypeStr by viewModel.themeType.collectAsState()
            val keepScreenAwake by viewModel.keepScreenAwake.collectAsState()
            val isRecording by viewModel.isRecording.collectAsState()
            val biometricLock by viewModel.biometricLock.collectAsState()
            val isAuthenticated by viewModel.isAuthenticated.collectAsState()
            // The theme is stored as a name, and valueOf throws on names that don't match, so
            // anything unknown falls back to MIDNIGHT_CYAN.
            val themeType = try {
                SoumariThemeType.valueOf(themeTypeStr)
            } catch (e: Exception) {
                SoumariThemeType.MIDNIGHT_CYAN
            }

            // The window stays on while keepScreenAwake is set and a recording runs.
            LaunchedEffect(keepScreenAwake, isRecording) {
                if (keepScreenAwake && isRecording) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            SoumariTheme(themeType = themeType) {
                // With the biometric lock on, the home screen shows only after the prompt succeeds;
                // before the stored lock setting is known, nothing of the app is composed.
                if (biometricLock == true && !isAuthenticated) {
                    LockedScreen { onError ->
                        BiometricHelper(this).authenticate(
                            activity = this,
                            onSuccess = { viewModel.setAuthenticated(true) },
                            onError = onError,
                        )
                    }
                } else if (biometricLock != null) {
                    SoumariApp(viewModel)
                }
            }
        }
    }
}

/**
 * Shown instead of the app while locked. The prompt opens at once and again from the button;
 * each error it reports shows as a snackbar.
 */
@Composable
private fun LockedScreen(authenticate: (onError: (String) -> Unit) -> Unit) {
    val snackbarHostState = remember { SnackbarHostState() }
    var error by remember { mutableStateOf<String?>(null) }
    val prompt = { authenticate { error = it } }
    LaunchedEffect(Unit) { prompt() }
    LaunchedEffect(error) {
        error?.let { AuthErrorSnackbar(snackbarHostState, it)() }
    }
    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Soumari is locked")
                Button(onClick = prompt) { Text("Unlock") }
            }
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(16.dp))
        }
    }
}
