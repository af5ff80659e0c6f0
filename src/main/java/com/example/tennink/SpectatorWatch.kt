/*
 * Starts spectating one match id in a child coroutine, then waits on a snapshotFlow of the
 * activity's spectator flag and current match id until they stop pointing at this match, and
 * cancels the child.
 */
package com.example.tennink

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class SpectatorWatch(
    private val matchId: String,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val watching = scope.launch { activity.spectateMatch(matchId) }
        // The collection ends once this phone no longer spectates this match.
        snapshotFlow { activity.isSpectatorMode && activity.currentMatchId == matchId }.first { !it }
        watching.cancel()
    }
}
