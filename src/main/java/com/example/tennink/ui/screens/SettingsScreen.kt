/*
 * Edits team names, scoring rules and app preferences as local state copies seeded from the
 * parameters. All of them are handed to onUpdate in one fixed fourteen-value order. activeField
 * records which name field was last typed in or focused. Name-history chips write their name into
 * that field, or remove the name from history. Rules controls lock once a point is in play during
 * a running match. Save is enabled only while the values on screen differ from the ones passed in.
 */
package com.example.tennink.ui.screens

import android.content.Context
import android.os.Vibrator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.tennink.model.SettingsManager

/** A name chip's click: a haptic tick, then the name goes into the active name field. */
class NameChipClick(
    private val name: String,
    private val vibrator: Vibrator,
    private val hapticsEnabled: MutableState<Boolean>,
    private val activeField: MutableState<String>,
    private val home: MutableState<String>,
    private val guest: MutableState<String>
) : () -> Unit {
    /**
     * Reads the state holders at click time, so one instance stays correct while activeField and
     * the names change.
     */
    override fun invoke() {
        triggerClick(hapticsEnabled.value, vibrator)
        // Any activeField value other than "guest" routes to home, so home is the default target.
        if (activeField.value == "guest") guest.value = name else home.value = name
    }
}

/** A name chip's label. */
fun nameChipLabel(name: String): @Composable () -> Unit = { Text(name) }

/**
 * A name chip's remove icon: takes the name out of the history, then hands the values on screen to
 * onUpdate so the host reloads its name list.
 */
fun nameChipRemoveIcon(
    vibrator: Vibrator, settingsManager: SettingsManager, name: String,
    onUpdate: (String, String, Int, Boolean, Boolean, Int, Boolean, Boolean, Boolean, Boolean, Int, Boolean, Int, Boolean) -> Unit,
    hapticsEnabled: MutableState<Boolean>, home: MutableState<String>, guest: MutableState<String>, win: MutableFloatState,
    confettiEnabled: MutableState<Boolean>, selectedTheme: MutableIntState, animsEnabled: MutableState<Boolean>,
    noAdEnabled: MutableState<Boolean>, showPointsEnabled: MutableState<Boolean>, tiebreakEnabled: MutableState<Boolean>,
    tiebreakTarget: MutableIntState, finalSetTiebreakEnabled: MutableState<Boolean>, mtbLength: MutableIntState, proModeEnabled: MutableState<Boolean>
): @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, contentDescription = "Remove $name", modifier = Modifier.size(InputChipDefaults.IconSize).clickable {
        triggerClick(hapticsEnabled.value, vibrator)
        // The name leaves the stored history before onUpdate is called below.
        settingsManager.removeNameFromHistory(name)
        // Passes every value currently on screen, in the same order as Save. Removing a chip
        // therefore also submits any unsaved edits.
        onUpdate(home.value, guest.value, win.floatValue.toInt(), confettiEnabled.value, hapticsEnabled.value, selectedTheme.intValue, animsEnabled.value, noAdEnabled.value, showPointsEnabled.value, tiebreakEnabled.value, tiebreakTarget.intValue, finalSetTiebreakEnabled.value, mtbLength.intValue, proModeEnabled.value)
    })
}

/**
 * [isMatchRunning]: a match is being scored on this phone, so Reset is offered. [noPointInPlay]: the
 * current game has no points yet; only then may the scoring rules change mid-match.
 */
@Composable
fun SettingsScreen(
    hName: String, gName: String, winBy: Int, confetti: Boolean, haptics: Boolean, themeMode: Int, anims: Boolean,
    isNoAd: Boolean, showPoints: Boolean, tiebreak: Boolean, tiebreakPoints: Int, finalSetTiebreak: Boolean, matchLength: Int, proMode: Boolean,
    isMatchRunning: Boolean, noPointInPlay: Boolean, nameHistory: List<String>,
    onUpdate: (String, String, Int, Boolean, Boolean, Int, Boolean, Boolean, Boolean, Boolean, Int, Boolean, Int, Boolean) -> Unit,
    onReset: () -> Unit, onBack: () -> Unit
) {
    val context = LocalContext.current
    val vibrator = remember { context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    // Built once and kept across recompositions; only chip removal uses it here.
    val settingsManager = remember { SettingsManager(context) }
    // Each remember copies its parameter once. Later changes to the parameters do not reach these
    // states while the screen stays composed.
    val home = remember { mutableStateOf(hName) }
    val guest = remember { mutableStateOf(gName) }
    // Starts as "home", so a chip tapped before either field is touched fills Home.
    val activeField = remember { mutableStateOf("home") }
    // Held as a float because Slider works in floats; it is truncated with toInt wherever it is
    // read.
    val win = remember { mutableFloatStateOf(winBy.toFloat()) }
    val confettiEnabled = remember { mutableStateOf(confetti) }
    val hapticsEnabled = remember { mutableStateOf(haptics) }
    val selectedTheme = remember { mutableIntStateOf(themeMode) }
    val animsEnabled = remember { mutableStateOf(anims) }
    val noAdEnabled = remember { mutableStateOf(isNoAd) }
    val showPointsEnabled = remember { mutableStateOf(showPoints) }
    val tiebreakEnabled = remember { mutableStateOf(tiebreak) }
    val tiebreakTarget = remember { mutableIntStateOf(tiebreakPoints) }
    val finalSetTiebreakEnabled = remember { mutableStateOf(finalSetTiebreak) }
    val mtbLength = remember { mutableIntStateOf(matchLength) }
    val proModeEnabled = remember { mutableStateOf(proMode) }
    // Rules stay editable when no match is running, or when one is running but the current game
    // has no points yet. A running match at 15-0 locks them.
    val rulesEditable = !isMatchRunning || noPointInPlay

    // Rebuilt on every recomposition from the current states, then compared with saved to decide
    // whether Save is enabled.
    val onScreen = SettingsPayload(home.value, guest.value, win.floatValue.toInt(), confettiEnabled.value, hapticsEnabled.value, selectedTheme.intValue, animsEnabled.value, noAdEnabled.value, showPointsEnabled.value, tiebreakEnabled.value, tiebreakTarget.intValue, finalSetTiebreakEnabled.value, mtbLength.intValue, proModeEnabled.value)
    // Holds the parameters as passed. After onUpdate, Save disables only if the caller recomposes
    // this screen with the new values.
    val saved = SettingsPayload(hName, gName, winBy, confetti, haptics, themeMode, anims, isNoAd, showPoints, tiebreak, tiebreakPoints, finalSetTiebreak, matchLength, proMode)

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
            Text("Settings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        // Typing sets activeField as well as focusing does, so chip taps go to the field last
        // edited.
        OutlinedTextField(home.value, { home.value = it; activeField.value = "home" }, label = { Text("Home Name") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) activeField.value = "home" })
        OutlinedTextField(guest.value, { guest.value = it; activeField.value = "guest" }, label = { Text("Guest Name") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) activeField.value = "guest" })
        if (nameHistory.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One NameChipItem per composition of the row; it reads nameHistory by index.
                val chip = NameChipItem(
                    nameHistory, vibrator, hapticsEnabled, activeField, home, guest, settingsManager, onUpdate, win, confettiEnabled, selectedTheme,
                    animsEnabled, noAdEnabled, showPointsEnabled, tiebreakEnabled, tiebreakTarget, finalSetTiebreakEnabled, mtbLength, proModeEnabled
                )
                // Each name is its own key, and LazyRow requires unique keys. A repeated name in
                // nameHistory would make the row throw.
                items(
                    nameHistory.size,
                    NameChipKeyLambda({ it }, nameHistory),
                    NameChipContentTypeLambda(NameChipNullContentType, nameHistory)
                ) { index -> chip.invoke(this, index) }
            }
        }

        Text("Games to win a set: ${win.floatValue.toInt()}", fontWeight = FontWeight.Bold)
        // A range of 1 to 10 with 8 steps gives ten stops, one per whole number. toInt then reads,
        // for example, 6.0 as 6.
        Slider(value = win.floatValue, onValueChange = { win.floatValue = it }, valueRange = 1f..10f, steps = 8, enabled = rulesEditable)
        Text("Match length (sets)", fontWeight = FontWeight.Bold)
        // Only 1, 3 or 5 can be picked. A passed matchLength outside these leaves no chip selected
        // until one is tapped.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(1, 3, 5).forEach { FilterChip(mtbLength.intValue == it, { mtbLength.intValue = it }, { Text("Best of $it") }, enabled = rulesEditable) } }
        SettingSwitch("Show points", showPointsEnabled, rulesEditable)
        SettingSwitch("No-Ad scoring", noAdEnabled, rulesEditable)
        SettingSwitch("Tiebreak", tiebreakEnabled, rulesEditable)
        // The target chips appear only while Tiebreak is on. Switching it off keeps
        // tiebreakTarget's last value, which is still sent on Save.
        if (tiebreakEnabled.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(7, 10).forEach { FilterChip(tiebreakTarget.intValue == it, { tiebreakTarget.intValue = it }, { Text("To $it") }, enabled = rulesEditable) } }
        SettingSwitch("Final-set match tiebreak", finalSetTiebreakEnabled, rulesEditable)
        // These four switches are not tied to rulesEditable and can change at any point in a
        // match.
        SettingSwitch("Pro mode (point stats)", proModeEnabled, true)
        SettingSwitch("Confetti", confettiEnabled, true)
        SettingSwitch("Haptics", hapticsEnabled, true)
        SettingSwitch("Animations", animsEnabled, true)
        Text("Theme", fontWeight = FontWeight.Bold)
        // The theme index is the list position: 0 System, 1 Light, 2 Dark.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("System", "Light", "Dark").forEachIndexed { i, label -> FilterChip(selectedTheme.intValue == i, { selectedTheme.intValue = i }, { Text(label) }) } }

        // Sends the same values as onScreen, in the same order.
        Button(onClick = {
            onUpdate(home.value, guest.value, win.floatValue.toInt(), confettiEnabled.value, hapticsEnabled.value, selectedTheme.intValue, animsEnabled.value, noAdEnabled.value, showPointsEnabled.value, tiebreakEnabled.value, tiebreakTarget.intValue, finalSetTiebreakEnabled.value, mtbLength.intValue, proModeEnabled.value)
        }, enabled = onScreen != saved, modifier = Modifier.fillMaxWidth()) { Text("Save") }
        // Reset is offered only while a match is being scored on this phone.
        if (isMatchRunning) OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) { Text("Reset Score") }
    }
}

@Composable
private fun SettingSwitch(label: String, state: MutableState<Boolean>, enabled: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        // Writes straight into the state passed in. When enabled is false the switch is greyed out
        // and keeps its value.
        Switch(checked = state.value, onCheckedChange = { state.value = it }, enabled = enabled)
    }
}
