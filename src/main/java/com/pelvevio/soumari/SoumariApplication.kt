/*
 * Marks the application class as the Hilt entry point for dependency injection.
 */
package com.pelvevio.soumari

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class SoumariApplication : Hilt_SoumariApplication()
