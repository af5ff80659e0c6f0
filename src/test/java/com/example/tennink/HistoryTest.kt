/*
 * Checks, with MainActivity running under Robolectric, that ending a match writes it to the
 * history in SettingsManager and that the history screens read it back. Some tests play a match by
 * writing button codes into the activity's _incomingButtonCode and going through the end dialog in
 * playAndEnd. Others write a match with seed before launching. Each check reads the history back
 * through a new SettingsManager on the same application, so it sees what was stored rather than
 * what the screen holds.
 */
package com.example.tennink

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tennink.model.GameDetail
import com.example.tennink.model.MatchHistoryItem
import com.example.tennink.model.SetDetail
import com.example.tennink.model.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    /**
     * This rule starts no activity itself: each test launches MainActivity through launchMain, and
     * the rule finds the composition that activity sets up.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Plays an offline match in game mode: [homeGames] games to home, then ends it. */
    private fun playAndEnd(activity: MainActivity, homeGames: Int, confirm: Boolean = true, then: () -> Unit = {}) {
        compose.onNodeWithText("Offline Match (No Board)").performClick()
        compose.waitForText("END MATCH")
        // waitForIdle after each write lets that button code be handled before the next one is
        // written.
        repeat(homeGames) { activity._incomingButtonCode.value = BTN_H_UP; compose.waitForIdle() }
        // This callback runs after the games are scored and before the end dialog opens, so a test
        // can change the score first.
        then()
        compose.onNodeWithText("END MATCH").performClick()
        compose.onNodeWithText("Save score to history?").assertExists()
        // The lookup is case-sensitive, so "End Match" matches the dialog's button and not the
        // "END MATCH" button.
        compose.onNodeWithText(if (confirm) "End Match" else "Cancel").performClick()
        compose.waitForIdle()
    }

    /**
     * The sets each side won are counted from the larger score, so (6 to 3, 6 to 4) gives 2 sets
     * to 0. Sets are numbered from 1, and each set holds h + g games with the first h won by Home:
     * 6 to 3 gives games 1–6 to Home and games 7–9 to Guest.
     */
    private fun seed(vararg sets: Pair<Int, Int>) = SettingsManager(app).saveMatchToHistory(MatchHistoryItem(
        1_700_000_000_000L, "Ana", "Bea", sets.count { it.first > it.second }, sets.count { it.second > it.first }, 3725, "Centre Court", "Best of 3",
        sets.mapIndexed { i, (h, g) -> SetDetail(i + 1, h, g, List(h + g) { n -> GameDetail(n + 1, if (n < h) "Home" else "Guest", "40", "15") }) }
    ))

    private fun openHistoryCard(name: String) {
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithText(name, substring = true).performClick()
    }

    @Test
    fun endMatchSavesItNewestFirst() {
        launchMain().use { scenario ->
            val activity = scenario.activity()
            // Eight home games in a new match finish a 6-0 set and leave a set at 2-0 in play.
            playAndEnd(activity, 8)
            playAndEnd(activity, 1)
            val history = SettingsManager(app).getMatchHistory()
            // The list is newest first: the one-game match has 0 home sets and the eight-game
            // match has 1.
            assertEquals(listOf(0, 1), history.map { it.homeSets })
            val first = history[1]
            assertEquals(listOf(6 to 0, 2 to 0), first.setDetails.map { it.homeScore to it.guestScore })
            assertEquals(6, first.setDetails[0].games.size)
            assertEquals("Offline Match", first.boardName)
            compose.onNodeWithText("History").performClick()
            // Both matches use the default names, so two cards share this text.
            val cards = compose.onAllNodesWithText("Home vs Guest").fetchSemanticsNodes()
            assertEquals(2, cards.size)
            // These are the set counts on the cards: 1 - 0 for the older match and 0 - 0 for the
            // newer one.
            compose.onNodeWithText("1 - 0").assertExists()
            compose.onNodeWithText("0 - 0").assertExists()
        }
    }

    @Test
    fun aMatchSavedAfterAResetKeepsOnlyWhatFollowed() = launchMain().use { scenario ->
        val activity = scenario.activity()
        // 6-0 and 1-0, then games and sets reset, then a guest game.
        playAndEnd(activity, 7) {
            // After both resets only the guest game is left, so the stored match has 0 sets each
            // and one set at 0-1 that holds one game.
            repeat(2) { compose.onNodeWithContentDescription("Reset").performClick(); compose.waitForIdle() }
            activity._incomingButtonCode.value = BTN_G_UP; compose.waitForIdle()
        }
        // single() fails the test unless exactly one match is stored.
        val saved = SettingsManager(app).getMatchHistory().single()
        assertEquals(0 to 0, saved.homeSets to saved.guestSets)
        assertEquals(listOf(0 to 1), saved.setDetails.map { it.homeScore to it.guestScore })
        assertEquals(1, saved.setDetails[0].games.size)
    }

    @Test
    fun aStoredMatchWithAnUnreadableSetOrGameNumberOutlivesTheNextSave() {
        seed(6 to 3)
        val prefs = app.getSharedPreferences("tennink_prefs", 0)
        // The stored text is edited so that letters stand where the seeded set number and its
        // first game number were written.
        val stored = prefs.getString("match_history_v5", "")!!.replace("|1,6,3[1,", "|x,6,3[y,")
        prefs.edit().putString("match_history_v5", stored).commit()
        launchMain().use { playAndEnd(it.activity(), 1) }
        // The new match, under the default home name, comes first, and the edited seeded match is
        // still stored after it.
        assertEquals(listOf("Home", "Ana"), SettingsManager(app).getMatchHistory().map { it.homeName })
    }

    @Test
    fun cancelInTheEndDialogSavesNothing() {
        launchMain().use { scenario ->
            val activity = scenario.activity()
            playAndEnd(activity, 2, confirm = false)
            assertTrue(SettingsManager(app).getMatchHistory().isEmpty())
            // Cancel leaves the match running, so the two home games are still on the score.
            assertEquals(2, activity.scoreH)
        }
    }

    /**
     * NATIVE graphics are needed so the summary is drawn into real pixels that can be shared and
     * decoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSummaryIsSharedAsAPngImage() {
        seed(6 to 3, 6 to 4)
        launchMain().use {
            openHistoryCard("Ana vs Bea")
            compose.onNodeWithText("Summary").performClick()
            compose.onNodeWithText("MATCH SUMMARY").assertExists()
            compose.onAllNodesWithText("Ana").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
            compose.onNodeWithContentDescription("Share").performClick()
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("image/png", send.type)
            @Suppress("DEPRECATION")
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", uri.scheme)
            // The URI is resolved through the content resolver, and the stream must decode as a
            // bitmap.
            assertNotNull(app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) })
        }
    }

    @Test
    fun statisticsShowTheMomentumOfTheGames() {
        seed(6 to 3)
        launchMain().use {
            openHistoryCard("Ana vs Bea")
            compose.onNodeWithText("Statistics").performClick()
            compose.onNodeWithText("MATCH MOMENTUM").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Match History").assertExists()
        }
    }

    @Test
    fun deleteAsksFirstAndKeepsTheMatchOnCancel() {
        seed(6 to 3)
        launchMain().use {
            openHistoryCard("Ana vs Bea")
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Cancel").performClick()
            assertEquals(1, SettingsManager(app).getMatchHistory().size)
            compose.onNodeWithText("Delete").performClick()
            // Once the confirm dialog is open there are two nodes with this text, and index 1 is
            // the one this test clicks to confirm.
            compose.onAllNodesWithText("Delete")[1].performClick()
            compose.waitForIdle()
            assertTrue(SettingsManager(app).getMatchHistory().isEmpty())
            compose.onNodeWithText("No matches saved yet.").assertExists()
        }
    }

    @Test
    fun historyOutlivesTheActivity() {
        // The first activity is closed before the second launch, so the card can only come from
        // what was stored.
        launchMain().use { playAndEnd(it.activity(), 1) }
        launchMain().use {
            compose.onNodeWithText("History").performClick()
            compose.onNodeWithText("Home vs Guest").assertExists()
        }
    }
}
