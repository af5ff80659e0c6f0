/*
 * Runs the scoring screen of a tennis match: taps on the score cards, button codes from the board
 * and the pro-mode point dialog all lead into adjust, award, undo and fault. None of these hold
 * the score. They compute the next one from the parameters and hand it out through onStateChange
 * and onUpdateServe, and it comes back as parameters on the next composition. MatchLog, taken from
 * viewModel, carries the game and set logs, stats and undo stack between compositions. settle runs
 * before each change so that steps no longer matching the score are dropped. Ending the match
 * saves a history entry from those logs, clears them and disconnects.
 */
package com.example.tennink.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.tennink.BTN_G_DOWN
import com.example.tennink.BTN_G_UP
import com.example.tennink.BTN_H_DOWN
import com.example.tennink.BTN_H_UP
import com.example.tennink.BTN_SET_G_DOWN
import com.example.tennink.BTN_SET_G_UP
import com.example.tennink.BTN_SET_H_DOWN
import com.example.tennink.BTN_SET_H_UP
import com.example.tennink.MainActivity
import com.example.tennink.model.GameDetail
import com.example.tennink.model.MatchHistoryItem
import com.example.tennink.model.MatchStats
import com.example.tennink.model.SetDetail
import com.example.tennink.model.SettingsManager
import com.example.tennink.ui.components.ConfettiBurst
import com.example.tennink.ui.components.ScoreCard
import com.example.tennink.ui.theme.ColorGuest
import com.example.tennink.ui.theme.ColorHome

/**
 * The match's game and set logs, point stats and undo stack. The activity keeps it, so it outlives
 * a visit to another tab; ending the match clears it.
 */
class MatchLog : ViewModel() {
    /** The state before each point, whether home won that point, and the score it left. */
    val undo = mutableListOf<Triple<GameSnapshot, Boolean, List<Int>>>()
    /**
     * Games finished in the set now being played; when the set closes they move into its SetDetail
     * and this list starts empty again.
     */
    var gamesLog = listOf<GameDetail>()
    /**
     * Each finished set with its own game log, in order; the history entry is built from it when
     * the match ends.
     */
    var setsLog = listOf<SetDetail>()
    /**
     * Pro-mode counts; each change here assigns a new object rather than editing this one, so a
     * snapshot taken before a point still holds the old counts.
     */
    var stats = MatchStats()
    /**
     * Side that served the first point of the current tie-break, set when that point is scored, so
     * the game after the tie-break goes to the other side.
     */
    var tiebreakStarter: String? = null

    /**
     * Called once the finished match is saved, so the next match starts with no logs, stats or
     * undo steps.
     */
    fun clear() { undo.clear(); gamesLog = emptyList(); setsLog = emptyList(); stats = MatchStats(); tiebreakStarter = null }
}

/**
 * The score itself lives outside: scoreH and scoreG are games in the current set, setsH and setsG
 * are sets won, and pointsH and pointsG index 0, 15, 30, 40, Ad or, in a tie-break, are the raw
 * point count. A set needs winBy games with two clear, and a side needs matchLength / 2 + 1 sets,
 * e.g. 2 of 3.
 */
@Composable
fun GameScreen(
    boardName: String, hName: String, gName: String, winBy: Int,
    scoreH: Int, scoreG: Int, setsH: Int, setsG: Int, pointsH: Int, pointsG: Int,
    matchSecs: Int, isTimerRunning: Boolean, isSynced: Boolean, isFlipped: Boolean, isNoAd: Boolean, showPoints: Boolean,
    tiebreakEnabled: Boolean, tiebreakPoints: Int, finalSetTiebreak: Boolean, matchLength: Int, proMode: Boolean,
    servingTeam: String?, isSecondServe: Boolean, lastPointDesc: String,
    onUpdateServe: (String?, Boolean) -> Unit,
    confettiEnabled: Boolean, hapticsEnabled: Boolean, animationsEnabled: Boolean,
    onStateChange: (Int, Int, Int, Int, Int, Int, Int, Boolean, String?) -> Unit,
    onReset: () -> Unit, onFlip: () -> Unit, onDisconnect: () -> Unit, onOpenSettings: () -> Unit,
    isSpectator: Boolean, liveMatchId: String,
    onStartBroadcasting: () -> String, onStopBroadcasting: () -> Unit
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val log: MatchLog = viewModel()
    var showEndDialog by remember { mutableStateOf(false) }
    // Side whose point waits for the pro-mode dialog; null means no dialog is open.
    var pendingPoint by remember { mutableStateOf<Boolean?>(null) }
    // Non-null while the broadcast link dialog is shown.
    var spectatorLink by remember { mutableStateOf<String?>(null) }
    // Null when the screen is hosted elsewhere; then board buttons are ignored and broadcasting
    // reads as off.
    val activity = context as? MainActivity
    val broadcasting = activity?.isBroadcasting == true
    // Counters handed to ConfettiBurst; each game a side wins with confetti on adds one.
    var homeBurst by remember { mutableIntStateOf(0) }
    var guestBurst by remember { mutableIntStateOf(0) }
    // True after a set closes at 6-0, and cleared by the next game won without closing a set.
    var bagel by remember { mutableStateOf(false) }

    // The deciding set (sets all, one short of the match) is a single match tie-break to 10 when set so.
    val matchTiebreak = finalSetTiebreak && matchLength > 1 && setsH == setsG && setsH == matchLength / 2
    // A tie-break game is played at winBy games all when enabled, e.g. 6-6 with winBy 6. It is
    // always played in a match tie-break, e.g. best of 3 at one set each (3 / 2 = 1).
    val tiebreak = matchTiebreak || (tiebreakEnabled && scoreH == winBy && scoreG == winBy)
    val side = { home: Boolean -> if (home) "Home" else "Guest" }
    // Null stays null, so while no server is chosen a point never assigns the serve.
    val other = { team: String? -> when (team) { "Home" -> "Guest"; "Guest" -> "Home"; else -> null } }
    // Outside a tie-break, 3 shows 40, 4 shows Ad, and anything past the list falls back to the
    // number; in a tie-break the count itself is shown.
    val pointText = { p: Int -> if (tiebreak) "$p" else listOf("0", "15", "30", "40", "Ad").getOrElse(p) { "$p" } }
    val onHaptic = { if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress) }

    // A point can be taken back only while the score is the one it left: a reset or a change by hand
    // ends the undo steps, and games or sets back at 0-0 end their logs.
    fun settle() {
        // The last undo step stores the score it left, so any other current score drops every
        // step, e.g. sets changed by hand so that [1,0,0,0,0,0] becomes [1,0,1,0,0,0].
        if (log.undo.lastOrNull()?.third != listOf(scoreH, scoreG, setsH, setsG, pointsH, pointsG)) log.undo.clear()
        if (scoreH + scoreG == 0) log.gamesLog = emptyList()
        if (setsH + setsG == 0) log.setsLog = emptyList()
    }

    // Scores one point (a game in game mode) for a side, closing the game, set and match as the rules say.
    fun award(home: Boolean, how: String, newStats: MatchStats = log.stats) {
        // Settle first, so the snapshot below and the undo entry are taken against logs that still
        // match the score.
        settle()
        // The full state before this point, logs and stats included, is what undo restores.
        val before = GameSnapshot(scoreH, scoreG, setsH, setsG, pointsH, pointsG, servingTeam, isSecondServe, log.gamesLog, log.setsLog, log.stats, lastPointDesc)
        // The new stats are stored before scoring while the snapshot keeps the previous ones, so
        // undo also takes back the counts of a pro-mode point or double fault.
        log.stats = newStats
        var h = scoreH; var g = scoreG; var sh = setsH; var sg = setsG; var ph = pointsH; var pg = pointsG
        var running = isTimerRunning
        var server = servingTeam
        val name = if (home) hName else gName
        var desc = "Point $name$how"
        // In games-only mode each call is a whole game.
        var gameWon = !showPoints
        if (showPoints && tiebreak) {
            // No points yet means this is the tie-break's first point, so its server is recorded.
            if (ph + pg == 0) log.tiebreakStarter = servingTeam
            if (home) ph++ else pg++
            val mine = if (home) ph else pg; val theirs = if (home) pg else ph
            // The target is 10 in a match tie-break and tiebreakPoints otherwise, with two clear:
            // playing to 7, 7-5 wins but 7-6 plays on.
            if (mine >= (if (matchTiebreak) 10 else tiebreakPoints) && mine - theirs >= 2) gameWon = true
            // In a tie-break the serve passes after the first point, then every two.
            else if ((ph + pg) % 2 == 1) server = other(server)
        } else if (showPoints) {
            // mine and theirs are the points before this one, seen from the scorer's side.
            val mine = if (home) ph else pg; val theirs = if (home) pg else ph
            when {
                // Opponent had advantage: back to deuce by setting them to 3, e.g. 3-4 becomes
                // 3-3.
                theirs == 4 -> if (home) pg = 3 else ph = 3
                // The game is won from advantage, from 40 against less than 40, or at 40-40 in
                // no-ad, where the deciding point settles it.
                mine == 4 || (mine == 3 && theirs < 3) || (mine == 3 && isNoAd) -> gameWon = true
                // Deuce without no-ad: the scorer takes advantage, shown as Ad.
                mine == 3 -> if (home) ph = 4 else pg = 4
                else -> if (home) ph++ else pg++
            }
        }
        if (gameWon) {
            // The game number is games so far plus one. In a regular game the winning point is not
            // added, so the log shows the score it was won from, e.g. 40-15. In a tie-break it
            // shows the final count, e.g. 7-5.
            log.gamesLog = log.gamesLog + GameDetail(h + g + 1, side(home), pointText(ph), pointText(pg))
            // A match tie-break counts no games; its points become the set score below.
            if (!matchTiebreak) { if (home) h++ else g++ }
            val mine = if (home) h else g; val theirs = if (home) g else h
            // After a tie-break, the side that did not serve its first point serves next;
            // otherwise the serve alternates each game.
            server = if (showPoints && tiebreak) other(log.tiebreakStarter ?: server) else other(server)
            // Any won tie-break closes the set; otherwise it takes winBy games with a two-game
            // lead, e.g. with 6, 6-4 closes but 6-5 does not.
            if (tiebreak || (mine >= winBy && mine - theirs >= 2)) {
                // The set number is sets so far plus one; a match tie-break records its points,
                // other sets their games.
                log.setsLog = log.setsLog + SetDetail(sh + sg + 1, if (matchTiebreak) ph else h, if (matchTiebreak) pg else g, log.gamesLog)
                log.gamesLog = emptyList()
                // mine already includes the game just won, so exactly 6-0 sets bagel.
                bagel = theirs == 0 && mine == 6
                if (home) sh++ else sg++
                h = 0; g = 0
                desc = "Set $name"
                // E.g. best of 5 needs 5 / 2 + 1 = 3 sets; the match win also stops the clock.
                if ((if (home) sh else sg) >= matchLength / 2 + 1) { desc = "Match won by $name"; running = false }
            } else {
                bagel = false
                desc = "Game $name"
            }
            ph = 0; pg = 0
            if (confettiEnabled) { if (home) homeBurst++ else guestBurst++ }
        }
        // Stored after all changes so its third part equals the score about to be sent, which
        // settle checks next time.
        log.undo.add(Triple(before, home, listOf(h, g, sh, sg, ph, pg)))
        onStateChange(h, g, sh, sg, ph, pg, matchSecs, running, desc)
        // Every point sent with a known server also clears the second-serve flag.
        if (server != null) onUpdateServe(server, false)
    }

    // A side's minus takes back the last point when that side won it.
    fun undo(home: Boolean) {
        // Settle first so a step left from a score that was since reset or changed by hand is not
        // taken back.
        settle()
        val last = log.undo.lastOrNull()
        // Only the side that won the last point can undo it. After a home point, the guest minus
        // does nothing, unless in games-only mode with games to remove.
        if (last != null && last.second == home) {
            log.undo.removeAt(log.undo.lastIndex)
            val s = last.first
            log.gamesLog = s.gamesLog; log.setsLog = s.setsLog; log.stats = s.stats
            // The clock keeps its current running state rather than the one in the snapshot.
            onStateChange(s.sH, s.sG, s.stH, s.stG, s.pH, s.pG, matchSecs, isTimerRunning, s.lastPointDesc)
            onUpdateServe(s.servingTeam, s.isSecondServe)
        } else if (!showPoints && (if (home) scoreH else scoreG) > 0) {
            // Games-only fallback with no matching step: removes one game from that side without
            // logging it; at 0 nothing happens.
            onStateChange(if (home) scoreH - 1 else scoreH, if (home) scoreG else scoreG - 1, setsH, setsG, pointsH, pointsG, matchSecs, isTimerRunning, "Game removed")
        }
    }

    // Routes every score change. SET moves sets by delta, not below 0, and GAME in points mode
    // moves games the same way. Everything else is a point, or a game in games-only mode: a minus
    // undoes, a plus opens the pro dialog or scores at once.
    fun adjust(home: Boolean, type: String, delta: Int) {
        when {
            type == "SET" -> onStateChange(scoreH, scoreG, if (home) maxOf(0, setsH + delta) else setsH, if (home) setsG else maxOf(0, setsG + delta), pointsH, pointsG, matchSecs, isTimerRunning, "Sets adjusted")
            type == "GAME" && showPoints -> onStateChange(if (home) maxOf(0, scoreH + delta) else scoreH, if (home) scoreG else maxOf(0, scoreG + delta), setsH, setsG, pointsH, pointsG, matchSecs, isTimerRunning, "Games adjusted")
            delta < 0 -> undo(home)
            // The dialog later calls award with how the point ended.
            proMode && showPoints -> pendingPoint = home
            else -> award(home, "")
        }
    }

    fun fault() {
        // Nothing to fault without a chosen server.
        val server = servingTeam ?: return
        val home = server == "Home"
        val s = log.stats
        // First fault: counted as a serve and a fault in pro mode, then the second serve is
        // flagged.
        if (!isSecondServe) {
            if (proMode) log.stats = if (home) s.copy(hFaults = s.hFaults + 1, hTotalServes = s.hTotalServes + 1) else s.copy(gFaults = s.gFaults + 1, gTotalServes = s.gTotalServes + 1)
            onUpdateServe(server, true)
        } else {
            // Double fault: the doubles count is built here and passed to award, which gives the
            // point to the receiver and keeps the old stats for undo.
            val counted = if (!proMode) s else if (home) s.copy(hDoubles = s.hDoubles + 1, hTotalServes = s.hTotalServes + 1) else s.copy(gDoubles = s.gDoubles + 1, gTotalServes = s.gTotalServes + 1)
            award(!home, " (Double Fault)", counted)
        }
    }

    // Board buttons arrive through MainActivity, one code at a time.
    val pendingCode = activity?._incomingButtonCode?.value
    // Restarts whenever the observed code changes. The code is then taken and cleared through the
    // activity rather than read from pendingCode, and any other or null code does nothing.
    LaunchedEffect(pendingCode) {
        val key = if (showPoints) "POINT" else "GAME"
        when (activity?.getAndClearIncomingButton()) {
            BTN_H_UP -> adjust(true, key, 1); BTN_H_DOWN -> adjust(true, key, -1)
            BTN_G_UP -> adjust(false, key, 1); BTN_G_DOWN -> adjust(false, key, -1)
            BTN_SET_H_UP -> adjust(true, "SET", 1); BTN_SET_H_DOWN -> adjust(true, "SET", -1)
            BTN_SET_G_UP -> adjust(false, "SET", 1); BTN_SET_G_DOWN -> adjust(false, "SET", -1)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(boardName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        when { isSpectator -> "LIVE $liveMatchId"; isSynced -> "Board synced"; else -> "No board" },
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isSynced || isSpectator) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Minutes and seconds, e.g. 125 seconds reads 02:05.
                Text(String.format("%02d:%02d", matchSecs / 60, matchSecs % 60), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (!isSpectator) {
                    // Only the running flag flips; the unchanged score goes out with a null
                    // description.
                    IconButton(onClick = { onStateChange(scoreH, scoreG, setsH, setsG, pointsH, pointsG, matchSecs, !isTimerRunning, null) }) {
                        Icon(if (isTimerRunning) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (isTimerRunning) "Pause Timer" else "Start Timer")
                    }
                    IconButton(onClick = onFlip) { Icon(Icons.Rounded.SwapHoriz, "Flip Sides") }
                    IconButton(onClick = onReset) { Icon(Icons.Rounded.RestartAlt, "Reset") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Rounded.Settings, "Settings") }
                    if (broadcasting) {
                        IconButton(onClick = onStopBroadcasting) { Icon(Icons.Rounded.StopCircle, "Stop Broadcast", tint = MaterialTheme.colorScheme.error) }
                    } else {
                        // Starting a broadcast returns an id that is appended to a spectate link,
                        // and setting the link opens its dialog.
                        IconButton(
                            onClick = { spectatorLink = "https://live-scoreboard.example/spectate/${onStartBroadcasting()}" },
                            modifier = Modifier.semantics { contentDescription = "Broadcast Live" },
                            content = ComposableSingletonsGameScreen.broadcastIcon
                        )
                    }
                }
            }

            // Shown until a first server is picked; until then points never move the serve.
            if (servingTeam == null && !isSpectator) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Serving first:", style = MaterialTheme.typography.labelMedium)
                    FilterChip(selected = false, onClick = { onUpdateServe("Home", false) }, label = { Text(hName) })
                    FilterChip(selected = false, onClick = { onUpdateServe("Guest", false) }, label = { Text(gName) })
                }
            }

            Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Flipping swaps only the card order; each card still reads and changes its own
                // side.
                for (home in if (isFlipped) listOf(false, true) else listOf(true, false)) {
                    ScoreCard(
                        name = if (home) hName else gName,
                        score = if (home) scoreH else scoreG,
                        sets = if (home) setsH else setsG,
                        points = if (home) pointsH else pointsG,
                        isPointsMode = showPoints,
                        isHome = home,
                        isTiebreak = tiebreak,
                        isServing = servingTeam == side(home),
                        isSecondServe = isSecondServe,
                        onFaultClick = { fault() },
                        onHaptic = onHaptic,
                        teamColor = if (home) ColorHome else ColorGuest,
                        anims = animationsEnabled,
                        modifier = Modifier.weight(1f).testTag(if (home) "HomeCard" else "GuestCard"),
                        readOnly = isSpectator,
                        onAdj = { type, delta -> adjust(home, type, delta) }
                    )
                }
            }

            if (lastPointDesc.isNotEmpty()) Text(lastPointDesc, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Spectators leave at once; players confirm in the end dialog, which saves the match.
            Button(onClick = { if (isSpectator) onDisconnect() else showEndDialog = true }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsGameScreen.endMatchButtonContent)
        }
        // The second argument inverts with the flip, matching the card order above.
        ConfettiBurst(homeBurst, !isFlipped, ColorHome, bagel)
        ConfettiBurst(guestBurst, isFlipped, ColorGuest, bagel)
    }

    // Confirming saves and then clears. The rules line joins the chosen options, e.g. Best of 3 ·
    // 6 games · TB 7 · No-Ad, and a set still in play is added when its games are above 0-0.
    if (showEndDialog) {
        AlertDialog(
            onDismissRequest = { showEndDialog = false },
            title = ComposableSingletonsGameScreen.endMatchTitle,
            text = ComposableSingletonsGameScreen.endMatchText,
            confirmButton = {
                TextButton(onClick = {
                    showEndDialog = false
                    settle()
                    val rules = listOfNotNull("Best of $matchLength", "$winBy games", if (tiebreakEnabled) "TB $tiebreakPoints" else null, if (finalSetTiebreak) "Match TB" else null, if (isNoAd) "No-Ad" else null, if (!showPoints) "Games only" else null)
                    val sets = log.setsLog + if (scoreH + scoreG > 0) listOf(SetDetail(setsH + setsG + 1, scoreH, scoreG, log.gamesLog)) else emptyList()
                    SettingsManager(context).saveMatchToHistory(MatchHistoryItem(System.currentTimeMillis(), hName, gName, setsH, setsG, matchSecs, boardName, rules.joinToString(" · "), sets, log.stats))
                    log.clear()
                    onDisconnect()
                }, content = ComposableSingletonsGameScreen.endMatchConfirmContent)
            },
            dismissButton = { TextButton(onClick = { showEndDialog = false }, content = ComposableSingletonsGameScreen.endMatchCancelContent) }
        )
    }

    // The link dialog offers sharing through the system chooser as plain text.
    spectatorLink?.let { link ->
        AlertDialog(
            onDismissRequest = { spectatorLink = null },
            icon = ComposableSingletonsGameScreen.spectatorLinkIcon,
            title = ComposableSingletonsGameScreen.spectatorLinkTitle,
            text = { Text(link) },
            confirmButton = { TextButton(onClick = { spectatorLink = null }, content = ComposableSingletonsGameScreen.doneButtonContent) },
            dismissButton = {
                OutlinedButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, link) }
                    context.startActivity(Intent.createChooser(send, "Share Link"))
                }, content = ComposableSingletonsGameScreen.shareLinkButtonContent)
            }
        )
    }

    // Quick Point passes null stats, so the point scores with the counts unchanged; scoring and
    // cancelling both close the dialog first.
    pendingPoint?.let { home -> PointDialog(home, if (home) hName else gName, servingTeam, isSecondServe, log.stats, { pendingPoint = null }) { how, stats -> pendingPoint = null; award(home, how, stats ?: log.stats) } }
}

/**
 * Pro mode: how the point ended. Confirm counts it in the stats with the serve that started it,
 * Quick Point scores it without stats, Cancel scores nothing.
 */
@Composable
private fun PointDialog(home: Boolean, name: String, servingTeam: String?, isSecondServe: Boolean, stats: MatchStats, onCancel: () -> Unit, onScore: (String, MatchStats?) -> Unit) {
    // Choices start at Winner, Forehand and Net each time the dialog opens.
    var ending by remember { mutableStateOf("Winner") }
    var shot by remember { mutableStateOf("Forehand") }
    var miss by remember { mutableStateOf("Net") }
    // Confirm also counts the point's serve for the serving side, as first or second serve in;
    // with no server, no serve is counted.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Point $name", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { listOf("Ace", "Winner").forEach { FilterChip(ending == it, { ending = it }, { Text(it) }) } }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { listOf("Forced Error", "Unforced Error").forEach { FilterChip(ending == it, { ending = it }, { Text(it) }) } }
                // The shot row appears only for winners and the miss row only for unforced errors;
                // a hidden choice keeps its value but is not used.
                if (ending == "Winner") Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { listOf("Forehand", "Backhand", "Volley").forEach { FilterChip(shot == it, { shot = it }, { Text(it) }) } }
                if (ending == "Unforced Error") Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { listOf("Net", "Long").forEach { FilterChip(miss == it, { miss = it }, { Text(it) }) } }
                Spacer(Modifier.width(4.dp))
                OutlinedButton(onClick = { onScore("", null) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsGameScreen.quickPointButtonContent)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                var s = when (ending) {
                    "Ace" -> if (home) stats.copy(hAces = stats.hAces + 1) else stats.copy(gAces = stats.gAces + 1)
                    "Winner" -> (if (home) stats.copy(hWinners = stats.hWinners + 1) else stats.copy(gWinners = stats.gWinners + 1)).let {
                        // Shot counts are not split by side.
                        when (shot) { "Forehand" -> it.copy(forehandWinners = it.forehandWinners + 1); "Backhand" -> it.copy(backhandWinners = it.backhandWinners + 1); else -> it.copy(volleyWinners = it.volleyWinners + 1) }
                    }
                    // An error is the opponent's: it counts against them.
                    "Forced Error" -> if (home) stats.copy(gForced = stats.gForced + 1) else stats.copy(hForced = stats.hForced + 1)
                    else -> (if (home) stats.copy(gUnforced = stats.gUnforced + 1) else stats.copy(hUnforced = stats.hUnforced + 1)).let {
                        // Net and long errors likewise have one count for both sides.
                        if (miss == "Net") it.copy(netErrors = it.netErrors + 1) else it.copy(longErrors = it.longErrors + 1)
                    }
                }
                s = when (servingTeam) {
                    "Home" -> if (isSecondServe) s.copy(hSecondServeIn = s.hSecondServeIn + 1, hTotalServes = s.hTotalServes + 1) else s.copy(hFirstServeIn = s.hFirstServeIn + 1, hTotalServes = s.hTotalServes + 1)
                    "Guest" -> if (isSecondServe) s.copy(gSecondServeIn = s.gSecondServeIn + 1, gTotalServes = s.gTotalServes + 1) else s.copy(gFirstServeIn = s.gFirstServeIn + 1, gTotalServes = s.gTotalServes + 1)
                    else -> s
                }
                onScore(" ($ending)", s)
            }, content = ComposableSingletonsGameScreen.confirmPointButtonContent)
        },
        dismissButton = { TextButton(onClick = onCancel, content = ComposableSingletonsGameScreen.cancelPointButtonContent) }
    )
}
