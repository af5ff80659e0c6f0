package com.example.tennink

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tennink.model.SettingsManager
import com.example.tennink.ui.screens.MatchLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class GameScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    /** An offline match under the given rules. */
    private fun startMatch(showPoints: Boolean = true, noAd: Boolean = false, tiebreak: Boolean = true, finalSetTiebreak: Boolean = false, pro: Boolean = false, test: () -> Unit) {
        SettingsManager(RuntimeEnvironment.getApplication()).saveSettings("Home", "Guest", 6, false, false, 0, false, noAd, showPoints, tiebreak, 7, finalSetTiebreak, 3, pro)
        launchMain().use {
            activity = it.activity()
            compose.onNodeWithText("Offline Match (No Board)").performClick()
            compose.waitForText("END MATCH")
            test()
        }
    }

    /** The + and - of a side, as the board's buttons hand them to the game screen. */
    private fun press(code: Int, times: Int = 1) = repeat(times) { activity._incomingButtonCode.value = code; compose.waitForIdle() }
    private fun score() = listOf(activity.setsH, activity.setsG, activity.scoreH, activity.scoreG, activity.pointsH, activity.pointsG)
    private fun stats() = ViewModelProvider(activity)[MatchLog::class.java].stats
    private fun homeCard(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("HomeCard")))

    @Test
    fun fourHomePointsWinAGame() {
        startMatch {
            // The home card's buttons: SETS pill, GAMES pill, minus, plus.
            val plus = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("HomeCard")))[3]
            for (shown in listOf("15", "30", "40")) { plus.performClick(); compose.waitForIdle(); homeCard(shown).assertExists() }
            plus.performClick(); compose.waitForIdle()
            assertEquals(listOf(0, 0, 1, 0, 0, 0), score())
            compose.onNodeWithText("Game Home").assertExists()
        }
    }

    @Test
    fun deuceAdvantageAndBack() {
        startMatch {
            press(BTN_H_UP, 3); press(BTN_G_UP, 3)
            press(BTN_H_UP)
            assertEquals(4 to 3, activity.pointsH to activity.pointsG)
            homeCard("Ad").assertExists()
            press(BTN_G_UP)
            assertEquals(3 to 3, activity.pointsH to activity.pointsG)
            press(BTN_H_UP, 2)
            assertEquals(listOf(0, 0, 1, 0, 0, 0), score())
        }
    }

    @Test
    fun noAdDecidesTheGameAtDeuce() {
        startMatch(noAd = true) {
            press(BTN_H_UP, 3); press(BTN_G_UP, 4)
            assertEquals(listOf(0, 0, 0, 1, 0, 0), score())
        }
    }

    @Test
    fun aSetNeedsSixGamesAndTwoClear() {
        startMatch(showPoints = false) {
            repeat(5) { press(BTN_H_UP); press(BTN_G_UP) }
            press(BTN_H_UP)
            assertEquals(listOf(0, 0, 6, 5, 0, 0), score())
            press(BTN_H_UP)
            assertEquals(listOf(1, 0, 0, 0, 0, 0), score())
            repeat(4) { press(BTN_H_UP); press(BTN_G_UP) }
            press(BTN_H_UP, 2)
            assertEquals(listOf(2, 0, 0, 0, 0, 0), score())
            // Best of 3: two sets win the match and stop the clock.
            assertFalse(activity.isTimerRunning)
            compose.onNodeWithText("Match won by Home").assertExists()
        }
    }

    @Test
    fun tiebreaksWinTheSetByTwo() {
        startMatch(finalSetTiebreak = true) {
            activity.scoreH = 6; activity.scoreG = 6
            press(BTN_H_UP, 6); press(BTN_G_UP, 6)
            press(BTN_H_UP)
            assertEquals(listOf(0, 0, 6, 6, 7, 6), score())
            press(BTN_H_UP)
            assertEquals(listOf(1, 0, 0, 0, 0, 0), score())
            // Sets all in a best of 3 with the final-set tie-break: one tie-break to 10 decides it.
            activity.setsG = 1
            compose.waitForIdle()
            press(BTN_G_UP, 9); press(BTN_H_UP, 9)
            press(BTN_G_UP)
            assertEquals(listOf(1, 1, 0, 0, 9, 10), score())
            press(BTN_G_UP)
            assertEquals(listOf(1, 2, 0, 0, 0, 0), score())
        }
    }

    @Test
    fun gameModeMovesGamesAndMinusTakesOneBack() {
        startMatch(showPoints = false) {
            press(BTN_G_UP, 2)
            press(BTN_G_DOWN)
            assertEquals(listOf(0, 0, 0, 1, 0, 0), score())
        }
    }

    @Test
    fun minusUndoesTheSidesLastPointAcrossAGame() {
        startMatch {
            press(BTN_H_UP, 4)
            assertEquals(listOf(0, 0, 1, 0, 0, 0), score())
            // The guest did not win the last point: its minus changes nothing.
            press(BTN_G_DOWN)
            assertEquals(listOf(0, 0, 1, 0, 0, 0), score())
            press(BTN_H_DOWN)
            assertEquals(listOf(0, 0, 0, 0, 3, 0), score())
        }
    }

    @Test
    fun aMinusAfterAResetBringsBackNoOlderScore() {
        startMatch {
            press(BTN_H_UP, 2)
            compose.onNodeWithContentDescription("Reset").performClick(); compose.waitForIdle()
            press(BTN_H_DOWN)
            assertEquals(listOf(0, 0, 0, 0, 0, 0), score())
        }
    }

    @Test
    fun theSetsPillAdjustsSets() {
        startMatch {
            compose.onNode(hasText("SETS") and hasAnyAncestor(hasTestTag("GuestCard"))).performClick()
            compose.onNodeWithContentDescription("Increase").performClick()
            compose.waitForIdle()
            assertEquals(0 to 1, activity.setsH to activity.setsG)
        }
    }

    @Test
    fun faultsDoubleFaultsAndTheChangeOfServer() {
        startMatch(pro = false) {
            compose.onNodeWithText("Serving first:").assertExists()
            compose.onNode(hasText("Home") and hasClickAction() and !hasAnyAncestor(hasTestTag("HomeCard"))).performClick()
            compose.waitForIdle()
            assertEquals("Home", activity.servingTeam)
            compose.onNodeWithText("FAULT").performClick(); compose.waitForIdle()
            assertTrue(activity.isSecondServe)
            compose.onNodeWithText("DOUBLE FAULT").performClick(); compose.waitForIdle()
            assertEquals(0 to 1, activity.pointsH to activity.pointsG)
            assertFalse(activity.isSecondServe)
            press(BTN_G_UP, 3)
            assertEquals("Guest", activity.servingTeam)
        }
    }

    @Test
    fun proModeAsksHowThePointEnded() {
        startMatch(pro = true) {
            activity.servingTeam = "Home"
            press(BTN_H_UP)
            compose.onNodeWithText("Quick Point (Skip Stats)").assertExists()
            compose.onNodeWithText("Cancel").performClick(); compose.waitForIdle()
            assertEquals(0, activity.pointsH)
            assertEquals(0, stats().hAces)
            press(BTN_H_UP)
            compose.onNodeWithText("Ace").performClick()
            compose.onNodeWithText("Confirm").performClick(); compose.waitForIdle()
            assertEquals(1, activity.pointsH)
            assertEquals(1 to 1, stats().hAces to stats().hFirstServeIn)
        }
    }
}
