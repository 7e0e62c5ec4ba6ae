/*
 * Defines navigation keys as a sealed set whose only member is Home.
 */
package com.pelvevio.soumari.ui

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation routes.
 */
sealed interface Route : NavKey {
    @Serializable data object Home : Route
}
