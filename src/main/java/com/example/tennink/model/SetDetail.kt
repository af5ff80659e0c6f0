/*
 * Immutable record of one set's number, final game score and per-game detail.
 */
package com.example.tennink.model

data class SetDetail(val setNumber: Int, val homeScore: Int, val guestScore: Int, val games: List<GameDetail>)
