/*
 * Holds one match's scoreboard state as stored under a match node in Firebase Realtime Database.
 */
package com.example.tennink.model

import com.google.firebase.database.PropertyName

data class LiveMatchData(
    val matchId: String = "",
    val homeName: String = "Home",
    val guestName: String = "Guest",
    val scoreH: Int = 0,
    val scoreG: Int = 0,
    val setsH: Int = 0,
    val setsG: Int = 0,
    val pointsH: Int = 0,
    val pointsG: Int = 0,
    val matchSecs: Int = 0,
    @get:PropertyName("isTimerRunning")
    val isTimerRunning: Boolean = false,
    val servingTeam: String? = null,
    @get:PropertyName("isSecondServe")
    val isSecondServe: Boolean = false,
    @get:PropertyName("isFlipped")
    val isFlipped: Boolean = false,
    @get:PropertyName("showPoints")
    val showPoints: Boolean = false,
    @get:PropertyName("isMatchActive")
    val isMatchActive: Boolean = true,
    val lastPointDesc: String = ""
)
