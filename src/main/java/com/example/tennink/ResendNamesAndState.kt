/*
 * Sends names, then the state 100 ms later, without the one-second wait used in the initial sync.
 */
package com.example.tennink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ResendNamesAndState(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.sendNamesUpdate()
        delay(100)
        activity.sendStateUpdate()
    }
}
