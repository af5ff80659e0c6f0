/*
 * Draws one clickable card for a scanned Bluetooth device in a lazy list, taken by index from a
 * fixed list. The card shows a signal-strength icon chosen from the RSSI, the device name or a
 * fallback label, and a Connect label. A click gives optional haptic feedback, stops the running
 * scan, then passes the device to the connect callback.
 */
package com.example.tennink.ui.screens

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.os.Vibrator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.tennink.R

class ScannedDeviceRow(
    private val items: List<ScannedDevice>,
    private val hapticsEnabled: Boolean,
    private val vib: Vibrator,
    private val scanner: BluetoothLeScanner,
    private val scanCallback: ScanScreenScanCallback,
    private val onConnectRequest: (BluetoothDevice) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Uses a fixed label when the device reports no name.
        val deviceName = item.device.name ?: "Court Scoreboard"
        // Takes the first band whose threshold the RSSI is above. For example, -65 fails > -60 but
        // passes > -70, which gives three bars. -90 or lower gives zero bars.
        val rssiIcon = when {
            item.rssi > -60 -> R.drawable.signal_cellular_4_bar_24px
            item.rssi > -70 -> R.drawable.signal_cellular_3_bar_24px
            item.rssi > -80 -> R.drawable.signal_cellular_2_bar_24px
            item.rssi > -90 -> R.drawable.signal_cellular_1_bar_24px
            else -> R.drawable.signal_cellular_0_bar_24px
        }
        Card(
            modifier = Modifier.clickable(
                onClick = remember(
                    hapticsEnabled,
                    vib,
                    scanner,
                    scanCallback,
                    onConnectRequest,
                    item
                ) {
                    {
                        triggerClick(hapticsEnabled, vib)
                        // Stopping the scan first means scanning is no longer running when the
                        // connect callback receives the device.
                        stopScanning(
                            scanner,
                            scanCallback
                        )
                        onConnectRequest(item.device)
                    }
                }
            ),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(id = rssiIcon),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(16.dp))
                // The weight lets the name take the remaining width, which pushes the Connect
                // label to the row's end.
                Text(
                    text = deviceName,
                    modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold
                )
                Text(text = "Connect", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)

            }
        }
    }
}
