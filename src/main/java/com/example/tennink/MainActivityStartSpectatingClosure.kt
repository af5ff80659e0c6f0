package com.example.tennink

import kotlinx.coroutines.CoroutineScope

internal class MainActivityStartSpectatingClosure(
    private val matchId: String,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.spectateMatch(matchId)
    }
}
