/*
 * Cleanup result for a disposable effect. On dispose it first removes the lifecycle observer from
 * its owner, then stops the Bluetooth LE scan with the given scan callback.
 */
package com.example.tennink.ui.screens

import android.bluetooth.le.BluetoothLeScanner
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class StopScanOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scanner: BluetoothLeScanner,
    private val scanCallback: ScanScreenScanCallback
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopScanning(scanner, scanCallback)
    }
}
