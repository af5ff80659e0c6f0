/*
 * Turns on edge-to-edge display with a transparent status bar whose icon style follows the given
 * dark-theme flag instead of the system's own dark-mode setting.
 */
package com.example.tennink

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import kotlinx.coroutines.CoroutineScope

internal class SystemBarsForTheme(
    private val activity: MainActivity,
    private val useDarkTheme: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT) { useDarkTheme }
        )
    }
}
