/*
 * Waits one second, then sends names and, 200 ms later, the state, so the board gets names before
 * scores.
 */
package com.example.tennink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class InitialBoardSync(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(1000)
        activity.sendNamesUpdate()
        delay(200)
        activity.sendStateUpdate()
    }
}
