/*
 * Shows the home screen through a Navigation 3 back stack that starts at Route.Home; back presses
 * pop entries but never the last one.
 */
package com.pelvevio.soumari.ui

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay

@Composable
fun SoumariApp(viewModel: RecordingViewModel) {
    val backStack = rememberNavBackStack(Route.Home)

    val entryProvider = entryProvider<NavKey> {
        entry<Route.Home> { HomeScreen(viewModel) }
    }

    NavDisplay(
        backStack = backStack,
        onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
        entryProvider = entryProvider,
    )
}
