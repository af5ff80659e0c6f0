/*
 * One game's record: its number, winner and each side's points as text.
 */
package com.example.tennink.model

data class GameDetail(
    val gameNumber: Int,
    val winner: String,
    val homePoints: String,
    val guestPoints: String
)
