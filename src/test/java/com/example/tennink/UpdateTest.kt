/*
 * Runs the app's update check at start against a local HTTP server. serve() writes a release JSON
 * and a package into a temporary directory, starts python3's http.server on a free loopback port
 * and points the tennink.releasesUrl system property at it. Because prepareStart only sets that
 * property when it is unset, the app then uses this server. The @After method stops the server and
 * clears the property after each test.
 */
package com.example.tennink

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tennink.utils.UpdateManager
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update check against the release-server stand-in (Python's static file server) on this machine. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var server: Process? = null
    private val app get() = RuntimeEnvironment.getApplication()

    /** Serves a release [tag] with a 200 kB package; returns the package's bytes. */
    private fun serve(tag: String): ByteArray {
        val dir = Files.createTempDirectory("release").toFile()
        // Byte i is (i * 31) cut to a byte, so the downloaded file can be compared byte for byte.
        val apk = ByteArray(200_000) { (it * 31).toByte() }.also { File(dir, "tennink.apk").writeBytes(it) }
        File(dir, "latest.json").writeText("""{"tag_name": "$tag", "body": "Faster board link.", "assets": [{"browser_download_url": "tennink.apk"}]}""")
        // Binding to port 0 and closing the socket picks a free port number to hand to python.
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("python3", "-m", "http.server", "$port", "--bind", "127.0.0.1", "--directory", dir.path).redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        val end = System.currentTimeMillis() + 10_000
        // The loop tries to connect every 50 ms, for up to 10 s, so the app does not check before
        // the server is listening.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && System.currentTimeMillis() < end) Thread.sleep(50)
        System.setProperty("tennink.releasesUrl", "http://127.0.0.1:$port/latest.json")
        return apk
    }

    /**
     * Clearing the property lets the next test's prepareStart set its own address again.
     */
    @After fun stop() { server?.destroy(); System.clearProperty("tennink.releasesUrl") }

    @Test
    fun aNewerReleaseIsOfferedDownloadedAndInstalled() {
        val apk = serve("v1.0.9")
        launchMain().use {
            // The check's result arrives from another thread, so the main looper is pumped until
            // the dialog appears.
            compose.idleUntil { compose.onAllNodesWithText("Update Available: v1.0.9").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Faster board link.").assertExists()
            compose.onNodeWithText("Download").performClick()
            // peek leaves the intent in place, so the next line can still take it.
            compose.idleUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content", install.data!!.scheme)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The bytes behind the install URI must equal the served package.
            assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        }
    }

    @Test
    fun laterClosesTheDialog() {
        serve("v1.0.9")
        launchMain().use {
            compose.idleUntil { compose.onAllNodesWithText("Later").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Later").performClick()
            compose.onNodeWithText("Update Available: v1.0.9").assertDoesNotExist()
        }
    }

    @Test
    fun noDialogForTheSameVersionOrWithoutAServer() {
        // The name of this test says this tag counts as the same version, so no dialog should
        // appear.
        serve("1.0.8")
        launchMain().use {
            // There is no event to wait for here, so a fixed second gives the check time to
            // finish.
            Thread.sleep(1_000); compose.waitForIdle()
            compose.onNodeWithText("Update Available", substring = true).assertDoesNotExist()
        }
        // waitFor makes sure the server has exited before the second launch checks with nothing
        // listening.
        server!!.destroy(); server!!.waitFor()
        launchMain().use {
            Thread.sleep(1_000); compose.waitForIdle()
            assertEquals(0, compose.onAllNodesWithText("Update Available", substring = true).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // Versions compare part by part as numbers: 10 is greater than 9, and a leading v makes no
        // difference.
        assertTrue(UpdateManager.isNewer("v1.0.10", "1.0.9"))
        assertFalse(UpdateManager.isNewer("1.0.9", "1.0.10"))
        assertFalse(UpdateManager.isNewer("v1.0.8", "1.0.8"))
        // The first part decides, so 2 is newer than 1.9.9.
        assertTrue(UpdateManager.isNewer("2", "1.9.9"))
    }
}
