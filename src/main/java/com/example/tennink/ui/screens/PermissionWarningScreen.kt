/*
 * Shows a centred explanation with two ways to get the permissions that MainActivity lists as
 * required. The first button asks the system for the whole set at once. The launcher callback
 * calls onPermissionsGranted only when every one of them comes back granted. The second button
 * opens this app's page in system settings, and nothing on this screen reacts when the user
 * returns from there.
 */
package com.example.tennink.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.tennink.MainActivity

/**
 * Shown while a permission that MainActivity requires is missing; asks for the same set.
 */
@Composable
fun PermissionWarningScreen(onPermissionsGranted: () -> Unit) {
    val context = LocalContext.current
    // The cast means this screen works only when MainActivity hosts it; any other context throws
    // ClassCastException. The same array is used both for the request and for the check in the
    // callback.
    val permissions = (context as MainActivity).requiredPermissions
    // The result maps each requested permission to whether it was granted. A permission missing
    // from the map counts as refused, because result[it] == true is false for null. If any one is
    // refused, nothing happens and this screen stays up.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (permissions.all { result[it] == true }) onPermissionsGranted()
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Permissions Required", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            "Bluetooth and location are needed to find and drive the court scoreboard, and notifications to show the live score.",
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // Sends every required permission in a single request; the outcome arrives only in the
        // launcher callback above.
        Button(onClick = { launcher.launch(permissions) }, content = ComposableSingletonsPermissionWarningScreen.grantPermissionsLabel)
        Spacer(Modifier.height(8.dp))
        // Opens the app details settings page for this package, where permissions can be switched
        // on by hand.
        OutlinedButton(
            onClick = { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))) },
            content = ComposableSingletonsPermissionWarningScreen.openAppSettingsLabel
        )
    }
}
