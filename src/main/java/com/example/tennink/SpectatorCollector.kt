/*
 * Applies each non-null snapshot from the spectated match to the activity on the main thread,
 * where its Compose state is written; null snapshots are skipped.
 */
package com.example.tennink

import com.example.tennink.model.LiveMatchData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class SpectatorCollector(private val activity: MainActivity) : FlowCollector<LiveMatchData?> {
    override suspend fun emit(value: LiveMatchData?) {
        value?.let {
            withContext(Dispatchers.Main) {
                applyMatchData(activity, it)
            }
        }
    }
}
