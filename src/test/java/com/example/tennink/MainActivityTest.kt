/*
 * Checks that MainActivity opens on the connect screen and that a system back press from the
 * History tab returns to that screen, with the Connect tab still shown.
 */
package com.example.tennink

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startsOnConnectTabAndBackReturnsToIt() {
        launchMain().use {
            compose.onNodeWithText("Offline Match (No Board)").assertExists()
            compose.onNodeWithText("History").performClick()
            compose.onNodeWithText("Match History").assertExists()
            // The back press goes through Espresso, the same path a real back gesture takes.
            pressBack()
            compose.onNodeWithText("Offline Match (No Board)").assertExists()
            compose.onNodeWithText("Connect").assertExists()
        }
    }
}
