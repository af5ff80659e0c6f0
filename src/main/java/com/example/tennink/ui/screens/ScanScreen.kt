/*
 * Finds nearby boards by BLE scan and lets the user connect to one, start an offline match, or
 * join a live match by id. A remembered SnapshotStateList is shared by the scan callback, which
 * writes results into it, and the lazy list, which renders it. startScanning clears that list
 * before each scan. Scanning follows the lifecycle: it starts on resume and stops on pause and on
 * dispose. Pull-to-refresh restarts it through RestartScan, and tapping a row stops it before the
 * connect request.
 */
package com.example.tennink.ui.screens

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import android.os.VibrationEffect
import android.content.Context
import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.tennink.UART_SERVICE_UUID
import kotlinx.coroutines.launch

data class ScannedDevice(val device: BluetoothDevice, val rssi: Int)

/** Adds each board found to the list, or updates the RSSI of the row with its address. */
class ScanScreenScanCallback(private val scannedDevices: SnapshotStateList<ScannedDevice>) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Rows are matched by device address, so repeat advertisements update one row instead of
        // adding duplicates. For example, a board seen at -72 and then at -64 stays a single row
        // showing -64.
        val index = scannedDevices.indexOfFirst { it.device.address == result.device.address }
        if (index >= 0) scannedDevices[index] = scannedDevices[index].copy(rssi = result.rssi)
        else scannedDevices.add(ScannedDevice(result.device, result.rssi))
    }
}

@SuppressLint("MissingPermission")
fun startScanning(scannedDevices: SnapshotStateList<ScannedDevice>, scanner: BluetoothLeScanner, scanCallback: ScanScreenScanCallback) {
    // Clearing first drops boards that have stopped advertising; the list fills again as new
    // results arrive.
    scannedDevices.clear()
    // Only boards, which advertise the UART service, are listed.
    val boards = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(UART_SERVICE_UUID)).build())
    // Low latency mode reports results fastest. The scan runs until stopScan is called with this
    // same callback instance, so one remembered callback serves both calls.
    scanner.startScan(boards, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
}

@SuppressLint("MissingPermission")
fun stopScanning(scanner: BluetoothLeScanner, scanCallback: ScanScreenScanCallback) {
    // stopScan identifies the scan by its callback, so this must be the instance that was passed
    // to startScan.
    scanner.stopScan(scanCallback)
}

/** A short tick when haptics are on. */
fun triggerClick(hapticsEnabled: Boolean, vibrator: Vibrator) {
    // A 20 ms one-shot vibration at default amplitude; nothing happens when haptics are off.
    if (hapticsEnabled) vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(
    isLinking: Boolean,
    hapticsEnabled: Boolean,
    onConnectRequest: (BluetoothDevice) -> Unit,
    onOfflineMatch: () -> Unit,
    onJoinLiveMatch: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The system service is looked up once and kept across recompositions.
    val vibrator = remember { context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    // Null while Bluetooth is off: the list stays empty, the other ways in still work.
    val scanner = remember { context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner }
    val scannedDevices = remember { mutableStateListOf<ScannedDevice>() }
    // One callback lives for the life of this screen; every start and stop call refers to it.
    val scanCallback = remember { ScanScreenScanCallback(scannedDevices) }
    val isRefreshing = remember { mutableStateOf(false) }
    val matchId = remember { mutableStateOf("") }

    // Without a scanner no lifecycle observer is registered, so no scan ever starts.
    if (scanner != null) {
        // The effect is keyed on lifecycleOwner, so a new owner disposes the old observer and
        // registers a fresh one. An observer added to a lifecycle that is already resumed is sent
        // ON_RESUME, so scanning starts as soon as the screen appears.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) startScanning(scannedDevices, scanner, scanCallback)
                else if (event == Lifecycle.Event.ON_PAUSE) stopScanning(scanner, scanCallback)
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // The returned value is the effect's dispose result; it runs when the effect leaves
            // composition or its key changes.
            StopScanOnDispose(lifecycleOwner, observer, scanner, scanCallback)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("Court Scoreboards", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (isLinking) {
            Row(modifier = Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                Text("Connecting to scoreboard...")
            }
        }
        // onRefresh does nothing when scanner is null, so the refresh indicator never turns on in
        // that case.
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = {
                if (scanner != null) {
                    isRefreshing.value = true
                    // The coroutine runs in the composition's scope, so leaving the screen cancels
                    // it. RestartScan clears isRefreshing itself about 1.2 s later.
                    scope.launch(block = RestartScan(scanner, scanCallback, scannedDevices, isRefreshing))
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (scanner != null) {
                    // One row renderer is built per composition and shared by every item; it reads
                    // scannedDevices by index.
                    val row = ScannedDeviceRow(scannedDevices, hapticsEnabled, vibrator, scanner, scanCallback, onConnectRequest)
                    // Keying by address keeps each row attached to its board when an RSSI update
                    // replaces the entry. The callback's de-duplication keeps these keys unique.
                    items(
                        scannedDevices.size,
                        ScanItemKeyLambda({ (it as ScannedDevice).device.address }, scannedDevices),
                        ScanItemContentTypeLambda(ScanNullContentType, scannedDevices)
                    ) { index -> row.invoke(this, index) }
                }
                // The hint shows whenever the list is empty, including when Bluetooth is off and
                // no scan is running.
                if (scannedDevices.isEmpty()) item { Text("Searching for scoreboards... pull down to scan again.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        Spacer(Modifier.height(12.dp))
        Button(onClick = onOfflineMatch, modifier = Modifier.fillMaxWidth()) { Text("Offline Match (No Board)") }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = matchId.value, onValueChange = { matchId.value = it }, label = { Text("Live Match ID") }, singleLine = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // Surrounding spaces are trimmed, and a blank or whitespace-only id is ignored rather
            // than passed on.
            OutlinedButton(onClick = { val id = matchId.value.trim(); if (id.isNotEmpty()) onJoinLiveMatch(id) }) { Text("Join") }
        }
    }
}
