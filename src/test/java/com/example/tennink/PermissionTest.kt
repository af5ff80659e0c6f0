/*
 * Checks the screen MainActivity shows when its permissions are missing. launchMain(granted =
 * false) skips the grant. answer() plays the system's part: it reads the last permission request
 * Robolectric recorded and calls onRequestPermissionsResult directly, granting every permission
 * except the one named as refused.
 */
package com.example.tennink

import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PermissionTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Answers the pending permission request as the system would, refusing [refused]. */
    private fun answer(activity: MainActivity, refused: String? = null) {
        val request = shadowOf(activity).lastRequestedPermission
        // The request must ask for exactly requiredPermissions, in the same order.
        assertEquals(activity.requiredPermissions.toList(), request.requestedPermissions.toList())
        // Refusing the last permission, for example, gives results that are all GRANTED except a
        // final DENIED.
        val results = request.requestedPermissions.map { if (it == refused) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }.toIntArray()
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    @Test
    fun grantingAllPermissionsOpensTheConnectTab() {
        launchMain(granted = false).use {
            compose.onNodeWithText("Open App Settings").assertExists()
            compose.onNodeWithText("Grant Permissions").performClick()
            answer(it.activity())
            compose.waitForText("Offline Match (No Board)")
        }
    }

    @Test
    fun aRefusalKeepsTheScreenAndSettingsOpenAppDetails() {
        launchMain(granted = false).use {
            val activity = it.activity()
            compose.onNodeWithText("Grant Permissions").performClick()
            // Refusing a single permission is enough to keep the permission screen.
            answer(activity, refused = activity.requiredPermissions.last())
            compose.waitForIdle()
            compose.onNodeWithText("Grant Permissions").assertExists()
            compose.onNodeWithText("Open App Settings").performClick()
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
            // The app-details intent names the app's own package.
            assertEquals("package:com.example.tennink", started.dataString)
        }
    }
}
