package com.example.tennink.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.tennink.BuildConfig
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateManager {
    data class UpdateInfo(val hasUpdate: Boolean, val tagName: String = "", val releaseNotes: String = "", val downloadUrl: String = "")

    /** The latest release's description; the system property tennink.releasesUrl points it elsewhere. */
    private val releasesUrl: String
        get() = System.getProperty("tennink.releasesUrl") ?: "https://live-scoreboard.example/releases/latest.json"

    /**
     * Reads the latest release (tag_name, body, assets[0].browser_download_url, which may be relative
     * to the releases address). Any failure means no update.
     */
    suspend fun checkForUpdate(): UpdateInfo = withContext(Dispatchers.IO) {
        try {
            val address = releasesUrl
            val release = JSONObject(URL(address).readText())
            val tag = release.getString("tag_name")
            val url = URL(URL(address), release.getJSONArray("assets").getJSONObject(0).getString("browser_download_url")).toString()
            UpdateInfo(isNewer(tag, BuildConfig.VERSION_NAME), tag, release.optString("body"), url)
        } catch (_: Exception) {
            UpdateInfo(false)
        }
    }

    /** Compares versions number by number, a leading "v" aside: 1.0.10 is newer than 1.0.9. */
    internal fun isNewer(tag: String, current: String): Boolean {
        val parse = { v: String -> v.removePrefix("v").split(".").map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 } }
        val a = parse(tag); val b = parse(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** Downloads the package into the cache, reporting 0..1, then opens the package installer. */
    suspend fun downloadAndInstall(context: Context, url: String, onProgress: (Float) -> Unit) {
        val file = File(context.cacheDir, "update.apk")
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection()
            val total = connection.contentLengthLong
            connection.getInputStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192); var done = 0L
                    while (true) {
                        val n = input.read(buffer); if (n < 0) break
                        output.write(buffer, 0, n); done += n
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
        }
        onProgress(1f)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
