package com.example.tennink.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Both labels take RowScope as receiver, matching a Material3 button's content slot, and are
 * created once.
 */
object ComposableSingletonsPermissionWarningScreen {
    // Label of the grant-permissions button
    internal val grantPermissionsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Grant Permissions")
    }

    // Label of the open-settings outlined button
    internal val openAppSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open App Settings")
    }
}
