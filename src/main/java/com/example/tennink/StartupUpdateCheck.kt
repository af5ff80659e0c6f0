/*
 * Asks UpdateManager for an update and stores the result in shared Compose state only when one is
 * available; otherwise the state keeps its previous value.
 */
package com.example.tennink

import androidx.compose.runtime.MutableState
import com.example.tennink.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope

internal class StartupUpdateCheck(
    private val startupUpdate: MutableState<UpdateManager.UpdateInfo?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val info = UpdateManager.checkForUpdate()
        if (info.hasUpdate) {
            startupUpdate.value = info
        }
    }
}
