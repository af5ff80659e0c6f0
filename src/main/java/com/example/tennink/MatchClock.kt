/*
 * Runs the activity's match clock, counting seconds and refreshing the notification while the
 * timer runs, and mirroring the state to the board and Firebase.
 */
package com.example.tennink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class MatchClock(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    // Advances the match clock once per second; every tenth second the state is pushed out
    override suspend fun invoke(scope: CoroutineScope) {
        // Exits at once unless the timer is running in an active game that is not in spectator
        // mode.
        if (!activity.isTimerRunning || !activity.isGameActive || activity.isSpectatorMode || !scope.isActive) return

        delay(1000)
        while (true) {
            if (activity.isTimerRunning) {
                activity.matchSecs++
                activity.updateNotification()
                // For example, going from 59 to 60 triggers a push, while 61 through 69 do not.
                if (activity.matchSecs % 10 == 0) {
                    if (activity.isSynced) {
                        activity.sendStateUpdate()
                    }
                    if (activity.isBroadcasting) {
                        activity.syncToFirebase()
                    }
                }
            }
            // Only cancellation of the scope ends the loop; the game and spectator flags are not
            // checked again.
            if (!scope.isActive) break
            delay(1000)
        }
    }
}
