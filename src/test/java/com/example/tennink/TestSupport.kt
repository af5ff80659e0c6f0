package com.example.tennink

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Every permission MainActivity requires, as the system grants them. */
val allPermissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS
)

/** What a start needs here: the permissions granted unless told otherwise. */
fun prepareStart(granted: Boolean = true) {
    // The update check at start reaches no outside server: nothing listens on this port.
    if (System.getProperty("tennink.releasesUrl") == null) System.setProperty("tennink.releasesUrl", "http://127.0.0.1:9/latest.json")
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*allPermissions)
}

/** Starts MainActivity as the launcher does, with the permissions granted unless told otherwise. */
fun launchMain(granted: Boolean = true, intent: Intent? = null): ActivityScenario<MainActivity> {
    prepareStart(granted)
    return ActivityScenario.launch(intent ?: Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
}

fun ActivityScenario<MainActivity>.activity(): MainActivity { var a: MainActivity? = null; onActivity { a = it }; return a!! }

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 5_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for work that other threads hand to the main thread (Dispatchers.Main) to be done. */
fun ComposeTestRule.idleUntil(condition: () -> Boolean) = waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Hands [intent] to this running single-top MainActivity, as the system does. */
fun MainActivity.deliverNewIntent(intent: Intent) {
    MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(this, intent)
}

/** What the activity's window shows now (under GraphicsMode NATIVE). */
fun MainActivity.drawScreen(): Bitmap {
    val view = window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
