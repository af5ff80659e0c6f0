/*
 * Checks the Settings tab end to end: edits go through the Compose UI, and are then checked both
 * in SettingsManager's stored values and in what the match screen or a second activity shows.
 * NATIVE graphics are turned on only for the theme check, which needs real pixels.
 */
package com.example.tennink

import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tennink.model.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * This is a getter, so each read builds a new SettingsManager that reads what is stored at
     * that moment.
     */
    private val settings get() = SettingsManager(RuntimeEnvironment.getApplication())

    /**
     * Save may sit below the visible area, so it is scrolled to first. waitForIdle lets the save
     * finish before anything reads it back.
     */
    private fun save() { compose.onNodeWithText("Save").performScrollTo().performClick(); compose.waitForIdle() }

    @Test
    fun savedNamesAndGamesToWinReachTheMatchAndANewActivity() {
        launchMain().use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Home Name").performTextReplacement("Ana")
            compose.onNodeWithText("Guest Name").performTextReplacement("Bea")
            // onNode fails unless exactly one node offers SetProgress, so this lookup finds the
            // only slider on screen and sets it to 4. That becomes getGamesToWin() == 4.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
            save()
            compose.onNodeWithText("Connect").performClick()
            compose.onNodeWithText("Offline Match (No Board)").performClick()
            // The home card shows the name in capitals.
            compose.onNode(hasText("ANA") and hasAnyAncestor(hasTestTag("HomeCard"))).assertExists()
            assertEquals(4, settings.getGamesToWin())
            // A second activity launched inside the first reads the names from storage, not from
            // the first activity's state.
            launchMain().use { again -> assertEquals("Ana" to "Bea", again.activity().hName to again.activity().gName) }
        }
    }

    @Test
    fun nameChipsFillTheActiveFieldAndCanBeRemoved() {
        settings.addNameToHistory("Yan"); settings.addNameToHistory("Zoe")
        launchMain().use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Guest Name").performClick()
            // The click is sent as a semantics action, without a touch on the chip.
            compose.onNodeWithText("Zoe").performSemanticsAction(SemanticsActions.OnClick)
            // Both texts are matched on one node: the field labelled Guest Name that now holds the
            // chosen name.
            compose.onNode(hasText("Guest Name") and hasText("Zoe")).assertExists()
            compose.onNodeWithContentDescription("Remove Yan").performClick()
            compose.waitForIdle()
            assertFalse("Yan" in settings.getNameHistory())
            assertTrue("Zoe" in settings.getNameHistory())
        }
    }

    @Test
    fun withNothingChangedThereIsNothingToSave() {
        launchMain().use {
            compose.onNodeWithText("Settings").performClick()
            // Before any change, Save is shown but disabled.
            compose.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDarkThemeDarkensTheScreen() {
        launchMain().use { scenario ->
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Dark").performScrollTo().performClick()
            save()
            // Choosing Dark stores 2 as the theme mode.
            assertEquals(2, settings.getThemeMode())
            scenario.onActivity { activity ->
                val bitmap = activity.drawScreen()
                val background = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
                // The pixel at the centre of the drawn window must be dark, with a luminance below
                // 0.3.
                assertTrue(Color.luminance(background) < 0.3f)
            }
        }
    }
}
