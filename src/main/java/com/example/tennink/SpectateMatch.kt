/*
 * Feeds every snapshot of the observed match into SpectatorCollector until the flow ends.
 */
package com.example.tennink

import com.example.tennink.model.LiveMatchRepository

suspend fun MainActivity.spectateMatch(matchId: String) {
    LiveMatchRepository.observeMatch(matchId).collect(SpectatorCollector(this))
}
