/*
 * Keeps one shared composable lambda that draws the rounded back arrow, described as "Back" for
 * accessibility services.
 */
package com.example.tennink.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * As an object, it creates the lambda once, and every caller reuses that same instance.
 */
object ComposableSingletonsMatchStatsScreen {
    // Back-navigation icon content
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
    }
}
