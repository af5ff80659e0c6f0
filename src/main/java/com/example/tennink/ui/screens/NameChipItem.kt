/*
 * Renders one name chip for a given list index. It reads the name at that index and builds a click
 * handler from the name and the shared field states. It then passes every score and settings state
 * through to the chip's trailing icon. The class holds all of these states, so each call needs
 * only the item scope and the index.
 */
package com.example.tennink.ui.screens

import android.os.Vibrator
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.tennink.model.SettingsManager

class NameChipItem(
    private val items: List<String>,
    private val vibrator: Vibrator,
    private val hapticsEnabled: MutableState<Boolean>,
    private val activeField: MutableState<String>,
    private val home: MutableState<String>,
    private val guest: MutableState<String>,
    private val settingsManager: SettingsManager,
    private val onUpdate: (String, String, Int, Boolean, Boolean, Int, Boolean, Boolean, Boolean,
                           Boolean, Int, Boolean, Int, Boolean) -> Unit,
    private val win: MutableFloatState,
    private val confettiEnabled: MutableState<Boolean>,
    private val selectedTheme: MutableIntState,
    private val animsEnabled: MutableState<Boolean>,
    private val noAdEnabled: MutableState<Boolean>,
    private val showPointsEnabled: MutableState<Boolean>,
    private val tiebreakEnabled: MutableState<Boolean>,
    private val tiebreakTarget: MutableIntState,
    private val finalSetTiebreakEnabled: MutableState<Boolean>,
    private val mtbLength: MutableIntState,
    private val proModeEnabled: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so i must come from the same
        // list that sized the lazy list.
        val name = items[i]
        // The handler is keyed on vibrator and name, so it is rebuilt only when one of them
        // changes. The MutableState holders it receives are not keys, so swapping them for new
        // instances keeps the old handler.
        val onClick = remember(vibrator, name) {
            NameChipClick(
                name,
                vibrator,
                hapticsEnabled,
                activeField,
                home,
                guest,
            )
        }
        // selected is always false, so this chip never draws as selected.
        InputChip(
            selected = false,
            onClick = onClick,
            label = nameChipLabel(name),
            trailingIcon = nameChipRemoveIcon(
                vibrator,
                settingsManager,
                name,
                onUpdate,
                hapticsEnabled,
                home,
                guest,
                win,
                confettiEnabled,
                selectedTheme,
                animsEnabled,
                noAdEnabled,
                showPointsEnabled,
                tiebreakEnabled,
                tiebreakTarget,
                finalSetTiebreakEnabled,
                mtbLength,
                proModeEnabled,
            ),
        )
    }
}
