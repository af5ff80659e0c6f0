/*
 * Checks the notification that ScoreboardService shows for a match in progress. MainActivity
 * starts the service with intents that carry the score, and Robolectric records those intents.
 * notification() replays the newest one into a service that Robolectric builds and returns that
 * service's last foreground notification. texts() inflates the notification's RemoteViews to read
 * its six text fields.
 */
package com.example.tennink

import android.app.Notification
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tennink.ui.service.ScoreboardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the service with the newest intent MainActivity sent it (waiting for one that [ready]
     * accepts, as the clock's tick refreshes it); returns its foreground notification.
     */
    private fun notification(ready: (Intent) -> Boolean = { true }): Notification {
        var intent: Intent? = null
        compose.idleUntil {
            // The loop takes recorded starts one by one until none are left, keeping the last.
            // Each start must target ScoreboardService.
            while (true) intent = shadowOf(app).nextStartedService?.also { assertEquals(ScoreboardService::class.java.name, it.component!!.className) } ?: break
            // idleUntil keeps pumping the main looper until the newest intent passes ready.
            intent?.let(ready) == true
        }
        // startCommand(0, 1) runs onStartCommand with the replayed intent, so the notification
        // reflects the score in that intent.
        val service = Robolectric.buildService(ScoreboardService::class.java, intent).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification
    }

    private fun Notification.texts(): List<String> {
        @Suppress("DEPRECATION")
        val view = contentView.apply(app, FrameLayout(app))
        // The fields are read in screen order, left to right, and match info last. Tests compare
        // the first five and check the last one on its own.
        return listOf(R.id.home_name, R.id.home_sets, R.id.game_score, R.id.guest_sets, R.id.guest_name, R.id.match_info).map { view.findViewById<TextView>(it)!!.text.toString() }
    }

    private fun startMatch(test: (MainActivity) -> Unit) = launchMain().use {
        compose.onNodeWithText("Offline Match (No Board)").performClick()
        compose.waitForText("END MATCH")
        test(it.activity())
    }

    @Test
    fun anOfflineMatchShowsItsScoreInTheNotification() {
        startMatch { activity ->
            activity._incomingButtonCode.value = BTN_H_UP
            compose.waitForIdle()
            val texts = notification().texts()
            // In this mode one BTN_H_UP is one game to home, so the game score reads 1 - 0 and
            // neither side has a set.
            assertEquals(listOf("Home", "0", "1 - 0", "0", "Guest"), texts.take(5))
            // The match info field holds a clock made of two two-digit numbers.
            assertTrue(texts.last().matches(Regex("\\d\\d:\\d\\d")))
            compose.onNodeWithText("END MATCH").performClick()
            compose.onNodeWithText("End Match").performClick()
            compose.waitForIdle()
            // Ending the match stops the service as well.
            assertEquals(ScoreboardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
    }

    @Test
    fun aFlippedBoardSwapsTheSides() {
        startMatch { activity ->
            activity._incomingButtonCode.value = BTN_SET_H_UP
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Flip Sides").performClick()
            compose.waitForIdle()
            // Intents sent before the flip may still be the newest, so the test waits for one with
            // isFlipped set. The home set of 1 then shows on the guest side.
            assertEquals(listOf("Guest", "0", "0 - 0", "1", "Home"), notification { it.getBooleanExtra("isFlipped", false) }.texts().take(5))
        }
    }

    @Test
    fun itsActionPausesTheClock() {
        startMatch { activity ->
            activity._incomingButtonCode.value = BTN_H_UP
            compose.waitForIdle()
            val action = notification().actions.single()
            assertEquals("Pause", action.title)
            action.actionIntent.send()
            // The action's PendingIntent starts an activity with TOGGLE_TIMER. Robolectric only
            // records it, which is why the next line hands it over by hand.
            val toggle = shadowOf(app).nextStartedActivity
            assertEquals("TOGGLE_TIMER", toggle.action)
            // The system hands it to the running single-top MainActivity.
            activity.deliverNewIntent(toggle)
            assertFalse(activity.isTimerRunning)
            // Intents from before the pause may still be the newest, so the test waits for one
            // saying the clock is stopped.
            val paused = notification { !it.getBooleanExtra("isRunning", true) }
            assertEquals("Resume", paused.actions.single().title)
            assertTrue(paused.texts().last().endsWith(" (Paused)"))
        }
    }
}
