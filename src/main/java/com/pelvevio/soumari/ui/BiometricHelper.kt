/*
 * Wraps the AndroidX biometric library for unlocking. canAuthenticate reports whether a strong
 * biometric or the device PIN, pattern or password is usable. authenticate shows a system prompt
 * that accepts either one, and it uses the same authenticator set, so canAuthenticate tells the
 * caller beforehand whether authenticate can succeed.
 */
package com.pelvevio.soumari.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class BiometricHelper(private val context: Context) {

    fun canAuthenticate(): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Any status other than success, such as no hardware or nothing enrolled, gives false.
        return biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticate(
        activity: FragmentActivity,
        title: String = "Unlock Soumari",
        subtitle: String = "Authenticate to access your recordings",
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The main executor means onSuccess and onError run on the UI thread.
        val executor = ContextCompat.getMainExecutor(context)
        val biometricPrompt = BiometricPrompt(activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    onError(errString.toString())
                }

                // This runs after a valid attempt that is not recognized, and the prompt stays
                // open, so onError can fire several times before a final success or error.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    onError("Authentication failed")
                }
            })

        // No negative button is set because the library does not allow one when device credential
        // is an allowed authenticator.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()

        biometricPrompt.authenticate(promptInfo)
    }
}
