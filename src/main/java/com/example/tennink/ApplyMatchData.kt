/*
 * Copies a live match snapshot onto the activity's Compose state fields, so the match screen
 * redraws with the remote score. When the snapshot says the match is no longer active, it shows a
 * toast, clears the spectator, game and broadcast flags and the match id, reloads local settings,
 * and skips the copy.
 */
package com.example.tennink

import android.widget.Toast

import com.example.tennink.model.LiveMatchData

fun applyMatchData(activity: MainActivity, matchData: LiveMatchData) {
    // A finished match leaves spectator mode and restores the local settings
    if (!matchData.isMatchActive) {
        Toast.makeText(activity, "Match Ended", Toast.LENGTH_LONG).show()
        activity.isSpectatorMode = false
        activity.isGameActive = false
        activity.currentMatchId = ""
        activity.isBroadcasting = false
        activity.loadSettings()
        return
    }

    // Names are overwritten along with the score; loadSettings in the end branch is what puts the
    // local names back.
    activity.hName = matchData.homeName
    activity.gName = matchData.guestName
    activity.scoreH = matchData.scoreH
    activity.scoreG = matchData.scoreG
    activity.setsH = matchData.setsH
    activity.setsG = matchData.setsG
    activity.pointsH = matchData.pointsH
    activity.pointsG = matchData.pointsG
    activity.matchSecs = matchData.matchSecs
    activity.isTimerRunning = matchData.isTimerRunning
    activity.servingTeam = matchData.servingTeam
    activity.isSecondServe = matchData.isSecondServe
    activity.isFlipped = matchData.isFlipped
    activity.showPoints = matchData.showPoints
    activity.lastPointDesc = matchData.lastPointDesc
}
