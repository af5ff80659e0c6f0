/*
 * Sends default names and an all-zero state so the scoreboard goes blank, then switches to the
 * main dispatcher to drop the GATT link and reset the activity's match flags, data and id.
 */
package com.example.tennink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class BlankBoardAndDisconnect(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.sendPacketNames("Home", "Guest")
        delay(100)
        activity.sendPacketState(0, 0, 0, 0, 0, 0, 0, false, false)
        // The 250 ms pause lets the blank state be sent before the link is dropped.
        delay(250)
        withContext(Dispatchers.Main) {
            activity.disconnectGatt()
            activity.isGameActive = false
            activity.isBroadcasting = false
            activity.resetMatchData()
            activity.currentMatchId = ""
        }
    }
}
