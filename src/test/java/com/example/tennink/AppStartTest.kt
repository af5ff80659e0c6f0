package com.example.tennink

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The README's start: MainActivity as a new install shows it, then with the permissions granted. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun screenshot(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val bitmap = activity.drawScreen()
            val file = File("target/screenshots/$name.png").absoluteFile.apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.path}")
        }
    }

    @Test
    fun startsAsNewInstallThenWithPermissions() {
        launchMain(granted = false).use { screenshot(it, "1-permissions"); compose.waitForText("Grant Permissions") }
        launchMain().use { screenshot(it, "2-connect"); compose.waitForText("Offline Match (No Board)") }
    }
}
