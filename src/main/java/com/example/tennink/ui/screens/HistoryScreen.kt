/*
 * Lists saved matches from SettingsManager and lets the user open a summary dialog, a full
 * statistics view or a delete confirmation for one of them. The list is read into remembered state
 * when the screen is first composed and read again only after a delete, so the list shown stays as
 * it was first read until a delete here reloads it. Three remembered holders each name the match a
 * dialog or view is open for. They are passed with the list to the row builder that renders every
 * card.
 */
package com.example.tennink.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.tennink.model.MatchHistoryItem
import com.example.tennink.model.SettingsManager
import com.example.tennink.ui.components.MatchSummaryDialog
import java.text.DateFormat
import java.util.Date

/**
 * Saved matches, newest first. [onBack] is the host's way back; the statistics view has its own.
 */
@Composable
fun HistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    // Read once into state and read again only after a delete.
    var history by remember { mutableStateOf(settingsManager.getMatchHistory()) }
    val itemToDelete = remember { mutableStateOf<MatchHistoryItem?>(null) }
    val itemToShowSummary = remember { mutableStateOf<MatchHistoryItem?>(null) }
    // Each of these three names the match a dialog or the statistics view is open for; null means
    // closed.
    val itemForStats = remember { mutableStateOf<MatchHistoryItem?>(null) }

    // The statistics view takes over the whole screen: the return skips the list and dialogs, and
    // system back closes the view instead of leaving the screen.
    itemForStats.value?.let { match ->
        BackHandler { itemForStats.value = null }
        MatchStatsScreen(match) { itemForStats.value = null }
        return
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("Match History", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
        if (history.isEmpty()) {
            Text("No matches saved yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One builder, given the list and the three holders, renders every index.
                val row = HistoryItemContent(history, itemToDelete, itemToShowSummary, itemForStats)
                // Items are keyed by each match's timestamp.
                items(history.size, ItemKeyLambda({ it.timestamp }, history), ItemContentTypeLambda(NullContentType, history)) { index -> row.invoke(this, index) }
            }
        }
    }

    // Delete removes by timestamp, reloads the list and closes the dialog.
    itemToDelete.value?.let { match ->
        AlertDialog(
            onDismissRequest = { itemToDelete.value = null },
            title = { Text("Delete Match?") },
            text = { Text("${match.homeName} vs ${match.guestName} will be removed from history.") },
            confirmButton = { TextButton(onClick = { settingsManager.deleteMatch(match.timestamp); history = settingsManager.getMatchHistory(); itemToDelete.value = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { itemToDelete.value = null }) { Text("Cancel") } }
        )
    }
    itemToShowSummary.value?.let { match -> MatchSummaryDialog(match) { itemToShowSummary.value = null } }
}

@Composable
fun ExpandableHistoryCard(item: MatchHistoryItem, onDelete: () -> Unit, onShowSummary: () -> Unit, onShowStats: () -> Unit) {
    // Keyed on the timestamp and saveable, so expansion survives a configuration change and does
    // not carry over to another match in the same slot.
    var expanded by rememberSaveable(item.timestamp) { mutableStateOf(false) }
    // E.g. 3725 seconds reads 62:05; minutes are not folded into hours.
    val duration = String.format("%02d:%02d", item.durationSecs / 60, item.durationSecs % 60)
    // Tapping anywhere on the card toggles it.
    Card(modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${item.homeName} vs ${item.guestName}", fontWeight = FontWeight.Bold)
                Text("${item.homeSets} - ${item.guestSets}", fontWeight = FontWeight.Black)
            }
            // Medium date with short time in the device locale, then the duration.
            Text("${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(item.timestamp))} · $duration", style = MaterialTheme.typography.bodySmall)
            if (expanded) {
                // Expanded cards list each set's score, e.g. 6-4   3-6   10-8.
                Text(item.setDetails.joinToString("   ") { "${it.homeScore}-${it.guestScore}" }, modifier = Modifier.padding(vertical = 8.dp))
                Row {
                    TextButton(onClick = onShowSummary) { Text("Summary") }
                    TextButton(onClick = onShowStats) { Text("Statistics") }
                    TextButton(onClick = onDelete) { Text("Delete") }
                }
            }
        }
    }
}
