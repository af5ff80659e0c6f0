package com.example.tennink

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.res.Configuration
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.nio.ByteBuffer
import java.nio.ByteOrder
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(AndroidJUnit4::class)
class BoardLinkTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val rx = BluetoothGattCharacteristic(UART_RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val tx = BluetoothGattCharacteristic(UART_TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)

    /** A board advertising the UART service, found by the next scan that starts. */
    private fun advertise(device: BluetoothDevice, rssi: Int) {
        val scanner = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(UART_SERVICE_UUID.leastSignificantBits).putLong(UART_SERVICE_UUID.mostSignificantBits).array()
        @Suppress("DEPRECATION")
        shadowOf(scanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid), rssi, 0L))
    }

    /** Scans, taps the board's row (after [tappedFirst]'s, if given) and lets the link come up; returns the GATT handle. */
    private fun link(tappedFirst: BluetoothDevice? = null): Pair<ActivityScenario<MainActivity>, BluetoothGatt> {
        val device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Centre Court") }
        val scenario = launchMain()
        advertise(device, -65)
        tappedFirst?.let { advertise(it, -70) }
        // Pull to refresh restarts the scan, which finds the board.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForText("Centre Court")
        tappedFirst?.let { compose.onNodeWithText(it.name).performClick() }
        compose.onNodeWithText("Centre Court").performClick()
        val gatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(rx); addCharacteristic(tx) })
        shadowOf(gatt).allowCharacteristicNotification(rx)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return scenario to gatt
    }

    /** The board packets written to TX while and after [cause] runs, until a names packet and a state packet after it. */
    private fun writes(gatt: BluetoothGatt, cause: () -> Unit = {}): List<ByteArray> {
        val seen = java.util.Collections.synchronizedList(mutableListOf<ByteArray>())
        val done = { synchronized(seen) { seen.dropWhile { it[1] != PKT_NAMES }.any { it[1] == PKT_STATE } } }
        val watcher = Thread {
            var last = shadowOf(gatt).latestWrittenBytes
            val end = System.currentTimeMillis() + 5_000
            while (!done() && System.currentTimeMillis() < end) {
                val latest = shadowOf(gatt).latestWrittenBytes
                if (latest != null && latest !== last) { last = latest; if (latest[0] == START_BYTE) seen.add(latest) }
                Thread.sleep(2)
            }
        }.apply { start() }
        Thread.sleep(20)
        cause()
        while (watcher.isAlive) { compose.mainClock.advanceTimeBy(20); Thread.sleep(10) }
        return synchronized(seen) { seen.toList() }
    }

    private fun xor(bytes: ByteArray, from: Int, until: Int) = (from until until).fold(0) { c, i -> c xor (bytes[i].toInt() and 0xFF) }.toByte()

    private fun assertNamesAndState(written: List<ByteArray>) {
        // The clock's state packets may come in between; names come first, then state.
        val packets = written.dropWhile { it[1] != PKT_NAMES }
        val names = byteArrayOf(0xAA.toByte(), 0x20, 4) + "Home".toByteArray() + byteArrayOf(5) + "Guest".toByteArray()
        assertArrayEquals(names + xor(names + 0, 1, names.size), packets[0])
        val state = packets.first { it[1] == PKT_STATE }
        assertEquals(14, state.size)
        // Games and sets 0, points hidden (5), clock running.
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0x10, 0, 0, 0, 0, 5, 5, 1), state.copyOfRange(0, 9))
        assertEquals(xor(state, 1, 13), state[13])
    }

    private fun notify(gatt: BluetoothGatt, vararg bytes: Int) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx, bytes.map { it.toByte() }.toByteArray())

    private fun press(gatt: BluetoothGatt, vararg bytes: Int) { notify(gatt, *bytes); compose.waitForIdle() }

    @Test
    fun aScannedBoardLinksAndGetsNamesThenState() {
        val (scenario, gatt) = link()
        scenario.use {
            assertNamesAndState(writes(gatt))
            val activity = scenario.activity()
            assertTrue(activity.isSynced && activity.isGameActive && activity.isTimerRunning)
            compose.onNodeWithText("Centre Court").assertExists()
        }
    }

    @Test
    fun aSecondTapWhileLinkingLinksOnlyTheSecondBoard() {
        val east = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:03").also { shadowOf(it).setName("East") }
        val (scenario, gatt) = link(tappedFirst = east)
        scenario.use {
            // The attempt left behind is closed, so the system hands on nothing more from it.
            assertTrue(shadowOf(shadowOf(east).bluetoothGatts.single()).isClosed)
            assertNamesAndState(writes(gatt))
        }
    }

    @Test
    fun aRotationKeepsTheActivityAndItsMatch() {
        prepareStart()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            compose.onNodeWithText("Offline Match (No Board)").performClick()
            compose.waitForText("END MATCH")
            activity._incomingButtonCode.value = BTN_H_UP; compose.waitForIdle()
            val config = activity.resources.configuration
            val rotated = Configuration(config).apply { orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = config.screenHeightDp; screenHeightDp = config.screenWidthDp }
            assertSame(activity, controller.configurationChange(rotated).get())
            compose.waitForIdle()
            assertEquals(1 to true, activity.scoreH to activity.isGameActive)
        }
    }

    @Test
    fun boardPacketsFollowTheirRules() {
        val (scenario, gatt) = link()
        scenario.use {
            writes(gatt)
            val activity = scenario.activity()
            // A resync request sends names and state again.
            assertNamesAndState(writes(gatt) { notify(gatt, 0xAA, 0x99, 0, 0) })
            // Home + (code 1, battery 3.7 V) with its checksum moves the home games.
            press(gatt, 0xAA, 0x30, 1, 37, 0x30 xor 1 xor 37)
            assertEquals(1 to 0, activity.scoreH to activity.scoreG)
            // A wrong checksum changes nothing.
            press(gatt, 0xAA, 0x30, 1, 37, 0)
            assertEquals(1 to 0, activity.scoreH to activity.scoreG)
            // Code 9 flips the board; then the same physical button scores for the guest.
            press(gatt, 0xAA, 0x30, 9, 37, 0x30 xor 9 xor 37)
            assertTrue(activity.isFlipped)
            press(gatt, 0xAA, 0x30, 1, 37, 0x30 xor 1 xor 37)
            assertEquals(1 to 1, activity.scoreH to activity.scoreG)
        }
    }

    @Test
    fun savedSettingsGoToTheSyncedBoard() {
        val (scenario, gatt) = link()
        scenario.use {
            writes(gatt)
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Home Name").performTextReplacement("Ana")
            val packets = writes(gatt) { compose.onNodeWithText("Save").performScrollTo().performClick() }.dropWhile { it[1] != PKT_NAMES }
            assertArrayEquals(byteArrayOf(0xAA.toByte(), 0x20, 3) + "Ana".toByteArray(), packets[0].copyOfRange(0, 6))
            assertTrue(packets.any { it[1] == PKT_STATE })
        }
    }

    @Test
    fun aBoardWithoutANameShowsAsCourtScoreboard() {
        advertise(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02"), -95)
        launchMain().use {
            compose.waitForText("Court Scoreboard")
        }
    }

    @Test
    fun offlineMatchOpensTheMatchTabWithoutABoard() {
        launchMain().use { scenario ->
            compose.onNodeWithText("Offline Match (No Board)").performClick()
            compose.waitForText("Offline Match")
            compose.onNodeWithText("No board").assertExists()
            val activity = scenario.activity()
            assertTrue(activity.isGameActive)
            assertFalse(activity.isSynced)
        }
    }

    @Test
    fun aBlankLiveMatchIdJoinsNothing() {
        launchMain().use { scenario ->
            compose.onNodeWithText("Live Match ID").performTextInput("   ")
            compose.onNodeWithText("Join").performClick()
            compose.waitForIdle()
            assertFalse(scenario.activity().isSpectatorMode)
            compose.onNodeWithText("Offline Match (No Board)").assertExists()
        }
    }
}
