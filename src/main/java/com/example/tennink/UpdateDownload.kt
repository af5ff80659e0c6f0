/*
 * Downloads and installs an update from the given URL and writes each progress value into a
 * Compose float state, then clears the downloading flag and the pending update.
 */
package com.example.tennink

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.example.tennink.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope

internal class UpdateDownload(
    private val context: Context,
    private val url: String,
    private val downloadProgress: MutableFloatState,
    private val isDownloading: MutableState<Boolean>,
    private val startupUpdate: MutableState<UpdateManager.UpdateInfo?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        UpdateManager.downloadAndInstall(context, url) { progress ->
            downloadProgress.floatValue = progress
        }
        // These run only after downloadAndInstall returns; if it throws, both values stay
        // unchanged.
        isDownloading.value = false
        startupUpdate.value = null
    }
}
