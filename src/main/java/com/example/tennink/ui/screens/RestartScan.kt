/*
 * Restarts a Bluetooth LE scan with the same scanner, callback and device list, then clears the
 * shared refreshing flag so the refreshing indicator hides.
 */
package com.example.tennink.ui.screens

import android.bluetooth.le.BluetoothLeScanner
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class RestartScan(
    private val scanner: BluetoothLeScanner,
    private val scanCallback: ScanScreenScanCallback,
    private val scannedDevices: SnapshotStateList<ScannedDevice>,
    private val isRefreshing: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        stopScanning(scanner, scanCallback)
        delay(200)
        startScanning(scannedDevices, scanner, scanCallback)
        // The flag is cleared only after another second of scanning, so the indicator stays
        // visible while the new scan begins reporting.
        delay(1000)
        // Hide the refreshing indicator
        isRefreshing.value = false
    }
}
