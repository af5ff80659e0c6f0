package com.example.tennink

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tennink.model.LiveMatchData
import com.example.tennink.model.LiveMatchRepository
import com.example.tennink.model.SettingsManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class BroadcastTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun link(id: String, host: String = "live-scoreboard.example", path: String = "spectate") =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/$path/$id")).setClass(app, MainActivity::class.java)

    /** Clicks the node with [text] on [activity]'s own screen, while other activities show theirs. */
    private fun clickOn(activity: MainActivity, text: String) {
        val nodes = compose.onAllNodesWithText(text).fetchSemanticsNodes()
        compose.onAllNodesWithText(text)[nodes.indexOfFirst { (it.root as View).context == activity }].performClick()
        compose.waitForIdle()
    }

    /** Activity A plays an offline match between Ana and Bea and starts broadcasting; returns it and the id. */
    private fun broadcast(): Pair<ActivityScenario<MainActivity>, String> {
        val scenario = launchMain()
        val a = scenario.activity()
        compose.onNodeWithText("Offline Match (No Board)").performClick()
        compose.waitForText("END MATCH")
        a.hName = "Ana"; a.gName = "Bea"
        a._incomingButtonCode.value = BTN_H_UP
        compose.onNodeWithContentDescription("Broadcast Live").performClick()
        compose.onNodeWithText("Spectator Link").assertExists()
        val id = a.currentMatchId
        assertTrue(id.matches(Regex("[A-Z0-9]{6}")))
        compose.onNodeWithText("https://live-scoreboard.example/spectate/$id").assertExists()
        compose.onNodeWithText("Share Link").performClick()
        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://live-scoreboard.example/spectate/$id", send.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        return scenario to id
    }

    @Test
    fun spectatorsFollowABroadcastUntilItEnds() {
        val (scenarioA, id) = broadcast()
        scenarioA.use {
            val a = scenarioA.activity()
            launchMain(intent = link(id)).use { scenarioB ->
                val b = scenarioB.activity()
                compose.idleUntil { b.hName == "Ana" && b.scoreH == 1 }
                assertTrue(b.isSpectatorMode)
                compose.onNodeWithText("LIVE $id").assertExists()
                // A's next game reaches B.
                scenarioA.moveToState(Lifecycle.State.RESUMED)
                a._incomingButtonCode.value = BTN_G_UP
                compose.idleUntil { b.scoreG == 1 }
                // A third one joins by the id from the Connect tab.
                launchMain().use { scenarioC ->
                    val c = scenarioC.activity()
                    compose.onNodeWithText("Live Match ID").performTextInput(id)
                    compose.onNodeWithText("Join").performClick()
                    compose.idleUntil { c.isSpectatorMode && c.hName == "Ana" && c.scoreG == 1 }
                    // A ends the match: the spectators leave and show their own names again.
                    scenarioA.moveToState(Lifecycle.State.RESUMED)
                    clickOn(a, "END MATCH")
                    compose.onNodeWithText("End Match").performClick()
                    compose.idleUntil { !b.isSpectatorMode }
                    assertEquals("Match Ended", ShadowToast.getTextOfLatestToast())
                    // Its own names come back from its settings (in this one process A's names were saved there too).
                    assertEquals(SettingsManager(app).getHomeName(), b.hName)
                    assertFalse(b.isGameActive)
                    // The final snapshot stays the last one stored.
                    assertFalse(runBlocking { LiveMatchRepository.observeMatch(id).first() }!!.isMatchActive)
                    // Once its watch has wound down, a later push to that match leaves the spectator alone.
                    Thread.sleep(300); compose.waitForIdle()
                    val left = b.hName to b.scoreH
                    LiveMatchRepository.updateMatch(id, LiveMatchData(id, "Zara", "Abel", scoreH = 3))
                    Thread.sleep(300); compose.waitForIdle()
                    assertEquals(left, b.hName to b.scoreH)
                }
            }
        }
    }

    @Test
    fun linksToAnotherHostOrPathStartNothing() {
        assertFalse(launchMain(intent = link("ABC123", host = "example.org")).use { it.activity().isSpectatorMode })
        assertFalse(launchMain(intent = link("ABC123", path = "watch")).use { it.activity().isSpectatorMode })
    }

    @Test
    fun aSpectateLinkLeavesOwnMatchAlone() {
        val (scenarioA, id) = broadcast()
        scenarioA.use {
            val a = scenarioA.activity()
            a.deliverNewIntent(link("ZZZ999"))
            compose.waitForIdle()
            assertFalse(a.isSpectatorMode)
            assertEquals(id, a.currentMatchId)
            assertEquals("Ana", a.hName)
        }
    }
}
