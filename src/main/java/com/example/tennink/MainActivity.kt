/*
 * Runs the whole app: it holds the running match as Compose state, shows tab navigation between
 * match, history and settings, and drives three kinds of match. A BLE UART link to a scoreboard
 * delivers button and sync-request packets through gattCallback and handleIncomingPacket, and
 * receives state and name packets built by sendPacketState and sendPacketNames and written by
 * sendBytes. Offline mode keeps score with no board, and spectator mode follows a remote match
 * through SpectatorWatch and applyMatchData. Most score changes pass through updateStateLocally or
 * performSmartReset, which refresh the foreground notification, send to the board when isSynced,
 * and publish to LiveMatchRepository when isBroadcasting.
 */
package com.example.tennink

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.example.tennink.model.LiveMatchData
import com.example.tennink.model.LiveMatchRepository
import com.example.tennink.model.SettingsManager
import com.example.tennink.ui.screens.GameScreen
import com.example.tennink.ui.screens.HistoryScreen
import com.example.tennink.ui.screens.PermissionWarningScreen
import com.example.tennink.ui.screens.ScanScreen
import com.example.tennink.ui.screens.SettingsScreen
import com.example.tennink.ui.service.ScoreboardService
import com.example.tennink.utils.UpdateManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import java.util.UUID

/**
 * Every packet opens with START_BYTE and then one of the PKT_ type bytes; its checksum is the XOR
 * of every byte after START_BYTE up to the checksum byte.
 */
const val START_BYTE: Byte = 0xAA.toByte()
const val PKT_STATE: Byte = 0x10
const val PKT_BUTTON: Byte = 0x30
const val PKT_NAMES: Byte = 0x20
const val PKT_REQ_SYNC: Byte = 0x99.toByte()
/**
 * Button codes carried in PKT_BUTTON packets; setPendingButton swaps home and guest codes while
 * flipped, and handles BTN_FLIP and BTN_RESET itself.
 */
const val BTN_H_UP = 1
const val BTN_H_DOWN = 2
const val BTN_G_UP = 3
const val BTN_G_DOWN = 4
const val BTN_SET_H_UP = 5
const val BTN_SET_H_DOWN = 6
const val BTN_SET_G_UP = 7
const val BTN_SET_G_DOWN = 8
const val BTN_FLIP = 9
const val BTN_RESET = 10

/**
 * Nordic UART Service UUIDs: the app writes to the TX characteristic and subscribes to
 * notifications on RX; CCCD is the standard Client Characteristic Configuration descriptor.
 */
val UART_SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
val UART_TX_CHAR_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
val UART_RX_CHAR_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

class MainActivity : ComponentActivity() {

    // --- RUNNING SCORE STATE ---
    internal var scoreH by mutableIntStateOf(0)
    // scoreH and scoreG count games (performSmartReset calls clearing them "Games Reset"), setsH
    // and setsG count sets, and pointsH and pointsG are shown by updateNotification as 0, 15, 30,
    // 40 for values 0 to 3 and as Ad from 4.
    internal var scoreG by mutableIntStateOf(0)
    internal var setsH by mutableIntStateOf(0)
    internal var setsG by mutableIntStateOf(0)
    internal var pointsH by mutableIntStateOf(0)
    internal var pointsG by mutableIntStateOf(0)
    internal var matchSecs by mutableIntStateOf(0)
    internal var isTimerRunning by mutableStateOf(false)
    // Null means no server chosen; resetMatchData sets it back to null.
    internal var servingTeam by mutableStateOf<String?>(null)
    internal var isSecondServe by mutableStateOf(false)
    internal var isFlipped by mutableStateOf(false)
    internal var lastPointDesc by mutableStateOf("")

    // remoteRssi holds the smoothed signal strength; remoteBattery is the raw battery byte of a
    // button packet divided by 10.
    private var remoteRssi by mutableIntStateOf(0)
    private var remoteBattery by mutableFloatStateOf(0f)
    private val rssiSmoother = RssiSmoother()

    private var isOfflineMode by mutableStateOf(false)
    // The current GATT connection, null while unlinked; every disconnect path closes it before
    // clearing it.
    private var gatt: BluetoothGatt? = null
    // Set only in onServicesDiscovered; while it is null, sendBytes drops every write.
    private var txChar: BluetoothGattCharacteristic? = null

    // 0 is the match or connect tab, 1 history, 2 settings.
    private var currentTab by mutableIntStateOf(0)
    internal var isGameActive by mutableStateOf(false)
    private var isLinking by mutableStateOf(false)
    internal var isSynced by mutableStateOf(false)
        private set
    // Set only by the disconnect button and cleared by startSafeConnection; when a link drops
    // without it, isGameActive and the score are kept and only the link flags clear.
    private var userRequestedDisconnect = false
    private var boardName by mutableStateOf("Scoreboard")
    private var permissionsGranted by mutableStateOf(false)

    // --- SPECTATOR STATE ---
    internal var isSpectatorMode by mutableStateOf(false)

    // --- FIREBASE BROADCAST STATE ---
    internal var isBroadcasting by mutableStateOf(false)
    internal var currentMatchId by mutableStateOf("")

    // --- LIVE PREFERENCES ---
    internal var hName by mutableStateOf("Home")
    internal var gName by mutableStateOf("Guest")
    private var winBy by mutableIntStateOf(6)
    private var isNoAd by mutableStateOf(false)
    internal var showPoints by mutableStateOf(false)
    private var tiebreakEnabled by mutableStateOf(true)
    private var tiebreakPoints by mutableIntStateOf(7)
    private var finalSetTiebreak by mutableStateOf(false)
    private var matchLength by mutableIntStateOf(3)
    private var proMode by mutableStateOf(false)
    private var confettiEnabled by mutableStateOf(true)
    private var hapticsEnabled by mutableStateOf(true)
    private var animationsEnabled by mutableStateOf(true)
    // 1 forces light, 2 forces dark, any other value follows the system theme.
    private var themeMode by mutableIntStateOf(0)
    private var nameHistory by mutableStateOf<List<String>>(emptyList())

    // A single-slot mailbox for board buttons: a new press overwrites an unread one, and
    // getAndClearIncomingButton takes it out.
    var _incomingButtonCode: MutableState<Int?> = mutableStateOf(null)

    // Location permissions are always requested; Bluetooth scan and connect are added from Android
    // 12 and notifications from Android 13, and onCreate treats the app as permitted only when
    // every entry is granted.
    internal val requiredPermissions = mutableListOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ).apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Any non-success status ends the attempt: linking stops and the GATT is closed and
            // dropped, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS) { isLinking = false; g.close(); gatt = null; return }
            when (newState) {
                // Nothing can be written yet; txChar and the sync flags wait for
                // onServicesDiscovered.
                BluetoothProfile.STATE_CONNECTED -> { gatt = g; g.discoverServices() }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    isLinking = false
                    isSynced = false
                    // Only a user-requested disconnect ends the game and stops the notification
                    // service.
                    if (userRequestedDisconnect) {
                        isGameActive = false
                        stopService(Intent(this@MainActivity, ScoreboardService::class.java))
                    }
                    g.close()
                    gatt = null
                }
            }
        }
        override fun onReadRemoteRssi(g: BluetoothGatt?, rssi: Int, status: Int) { if (status == BluetoothGatt.GATT_SUCCESS) remoteRssi = rssiSmoother.add(rssi) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Both UART characteristics must exist, otherwise the link stays in the linking state
            // with no writes possible.
            val rxChar = g.getService(UART_SERVICE_UUID)?.getCharacteristic(UART_RX_CHAR_UUID)
            txChar = g.getService(UART_SERVICE_UUID)?.getCharacteristic(UART_TX_CHAR_UUID)
            if (rxChar != null && txChar != null) {
                // Notifications need both the local subscription and the CCCD write on the board;
                // without the descriptor write the board never sends.
                g.setCharacteristicNotification(rxChar, true)
                val desc = rxChar.getDescriptor(CCCD_UUID)
                // Android 13 added the writeDescriptor overload that takes the value; older
                // versions set the deprecated value field and then write.
                if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                else { desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(desc) }
                val discoveredName = g.device.name
                // A blank device name, or one containing "fedora" in any case, is shown as "Court
                // Scoreboard".
                boardName = if (discoveredName.isNullOrBlank() || discoveredName.contains("fedora", true)) "Court Scoreboard" else discoveredName
                // Discovery finishing is what marks the board linked, starts the match and its
                // clock, and then runs InitialBoardSync off the main thread.
                isSynced = true; isLinking = false; isGameActive = true; isTimerRunning = true
                CoroutineScope(Dispatchers.IO).launch(block = InitialBoardSync(this@MainActivity))
            }
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) { handleIncomingPacket(value) }
    }

    // installSplashScreen must come before super.onCreate for the splash library, and loadSettings
    // runs before setContent so the first frame already has the saved preferences.
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen(); enableEdgeToEdge()
        super.onCreate(savedInstanceState); loadSettings()
        // Checked once here; after that only the PermissionWarningScreen callback changes it.
        permissionsGranted = requiredPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

        // Handle Deep Link if opened in Spectator mode
        handleSpectatorDeepLink(intent)

        setContent {
            val context = LocalContext.current
            val systemDark = isSystemInDarkTheme()
            // Example: themeMode 2 gives dark even when the system is light.
            val darkTheme = when (themeMode) { 1 -> false; 2 -> true; else -> systemDark }
            LaunchedEffect(darkTheme, block = SystemBarsForTheme(this@MainActivity, darkTheme))
            // MatchClock restarts whenever the timer, game or spectator flag changes.
            LaunchedEffect(isTimerRunning, isGameActive, isSpectatorMode, block = MatchClock(this@MainActivity))

            val colorScheme = when {
                // Android 12 and later take wallpaper-based dynamic colors; older versions use the
                // default schemes.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
                darkTheme -> darkColorScheme()
                else -> lightColorScheme()
            }

            MaterialTheme(colorScheme = colorScheme) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    if (!permissionsGranted) {
                        PermissionWarningScreen { permissionsGranted = true }
                    } else { MainNavigation() }
                }
            }
        }
    }

    // Overwrites every live preference, names included, from SettingsManager; the
    // end-of-spectating paths rely on this to replace names copied from the remote match.
    internal fun loadSettings() {
        val settings = SettingsManager(this)
        hName = settings.getHomeName(); gName = settings.getGuestName(); winBy = settings.getGamesToWin()
        isNoAd = settings.getNoAdScoring(); showPoints = settings.getShowPoints()
        tiebreakEnabled = settings.getTiebreakEnabled(); tiebreakPoints = settings.getTiebreakPoints()
        finalSetTiebreak = settings.getFinalSetTiebreak(); matchLength = settings.getMatchLength()
        proMode = settings.getProMode(); confettiEnabled = settings.getConfettiEnabled()
        hapticsEnabled = settings.getHapticsEnabled(); animationsEnabled = settings.getAnimsEnabled()
        themeMode = settings.getThemeMode(); nameHistory = settings.getNameHistory()
    }

    // Only an https link to the expected host with a path starting /spectate is accepted, and its
    // last path segment is the match id, so a path of /spectate/abc yields abc; an empty id is
    // ignored.
    private fun handleSpectatorDeepLink(intent: Intent?) {
        val data: Uri? = intent?.data
        if (data != null && data.scheme == "https" && data.host == "live-scoreboard.example") {
            if (data.path?.startsWith("/spectate") == true) {
                val matchId = data.lastPathSegment
                if (!matchId.isNullOrEmpty()) {
                    startSpectating(matchId)
                }
            }
        }
    }

    // Refuses while a local match runs, but a spectator may switch to another match.
    private fun startSpectating(matchId: String) {
        if (isGameActive && !isSpectatorMode) return
        // resetMatchData runs before isSpectatorMode is set, so on a first start it still saves
        // local settings, and it publishes to the repository if broadcasting was on.
        resetMatchData()
        currentMatchId = matchId
        isSpectatorMode = true
        isGameActive = true
        // isOfflineMode lets the match screen show with no board linked.
        isOfflineMode = true
        isSynced = false // no physical board
        boardName = "Spectating Live"
        currentTab = 0

        CoroutineScope(Dispatchers.IO).launch(block = SpectatorWatch(matchId, this@MainActivity))
    }

    @Composable
    fun MainNavigation() {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Back returns to the match tab from the other tabs; on the match tab back is not
        // intercepted.
        if (currentTab != 0) BackHandler { currentTab = 0 }

        // The update states are kept as MutableState objects because StartupUpdateCheck and
        // UpdateDownload write to them directly.
        val updateInfoState = remember { mutableStateOf<UpdateManager.UpdateInfo?>(null) }
        var updateInfo by updateInfoState
        val isUpdatingState = remember { mutableStateOf(false) }
        var isUpdating by isUpdatingState
        val updateProgressState = remember { mutableFloatStateOf(0f) }
        val updateProgress by updateProgressState

        LaunchedEffect(Unit, block = StartupUpdateCheck(updateInfoState))

        if (updateInfo != null) {
            // While a download runs, the dialog cannot be dismissed and both buttons are hidden.
            AlertDialog(onDismissRequest = { if (!isUpdating) updateInfo = null }, title = { Text(if (isUpdating) "Downloading..." else "Update Available: ${updateInfo?.tagName}") }, text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    if (isUpdating) LinearProgressIndicator(progress = { updateProgress }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) else {
                        Text("A new version is available.", fontWeight = FontWeight.Bold); Spacer(modifier = Modifier.height(8.dp)); Text("Release Notes:", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) { Text(updateInfo?.releaseNotes ?: "No details.", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }, confirmButton = { if (!isUpdating) TextButton(onClick = { updateInfo?.downloadUrl?.let { url -> isUpdating = true; scope.launch(block = UpdateDownload(context, url, updateProgressState, isUpdatingState, updateInfoState)) } }) { Text("Download") } }, dismissButton = { if (!isUpdating) TextButton(onClick = { updateInfo = null }) { Text("Later") } })
        }

        // The first tab reads "Match" while a game is active, but its play icon, like the match
        // screen, needs a link, offline mode or spectating as well.
        Scaffold(bottomBar = { NavigationBar { NavigationBarItem(selected = currentTab == 0, onClick = { currentTab = 0 }, icon = { if (isGameActive && (isSynced || isOfflineMode || isSpectatorMode)) Icon(Icons.Rounded.PlayCircle, contentDescription = null) else Icon(Icons.Rounded.Bluetooth, contentDescription = null) }, label = { Text(if (isGameActive) "Match" else "Connect") }); NavigationBarItem(selected = currentTab == 1, onClick = { currentTab = 1 }, icon = { Icon(Icons.Rounded.History, contentDescription = null) }, label = { Text("History") }); NavigationBarItem(selected = currentTab == 2, onClick = { currentTab = 2 }, icon = { Icon(Icons.Rounded.Settings, contentDescription = null) }, label = { Text("Settings") }) } }) { innerPadding ->
            Box(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
                AnimatedContent(targetState = currentTab, transitionSpec = { if (targetState > initialState) (slideInHorizontally { width -> width } + fadeIn()).togetherWith(slideOutHorizontally { width -> -width } + fadeOut()) else (slideInHorizontally { width -> -width } + fadeIn()).togetherWith(slideOutHorizontally { width -> width } + fadeOut()) }, label = "TabSlide") { targetTab ->
                    when (targetTab) {
                        // Shows GameScreen only when a game is active and it is linked, offline or
                        // spectating; a lost link drops back to ScanScreen with the score kept.
                        0 -> { AnimatedContent(targetState = isGameActive && (isSynced || isOfflineMode || isSpectatorMode), transitionSpec = { if (targetState) (slideInHorizontally { width -> width } + fadeIn()).togetherWith(slideOutHorizontally { width -> -width } + fadeOut()) else (slideInHorizontally { width -> -width } + fadeIn()).togetherWith(slideOutHorizontally { width -> width } + fadeOut()) }, label = "MatchScanNav") { isActive ->
                            if (isActive) {
                                // Score changes come back through onStateChange, which stores them
                                // and sends them to the board only when synced; onFlip hands the
                                // new flip value to syncToFirebase explicitly; onStartBroadcasting
                                // creates a match id on first use and returns it for sharing.
                                GameScreen(
                                    boardName, hName, gName, winBy, scoreH, scoreG, setsH, setsG, pointsH, pointsG,
                                    matchSecs, isTimerRunning, isSynced, isFlipped, isNoAd, showPoints,
                                    tiebreakEnabled, tiebreakPoints, finalSetTiebreak, matchLength, proMode,
                                    servingTeam, isSecondServe, lastPointDesc,
                                    onUpdateServe = { team, second -> servingTeam = team; isSecondServe = second; if (isBroadcasting) syncToFirebase() },
                                    confettiEnabled, hapticsEnabled, animationsEnabled,
                                    onStateChange = { h, g, sh, sg, ph, pg, sec, run, desc -> updateStateLocally(h, g, sh, sg, ph, pg, sec, run, desc); if (isSynced) sendStateUpdate() },
                                    onReset = { performSmartReset() },
                                    onFlip = { isFlipped = !isFlipped; sendStateUpdate(); if(isBroadcasting) syncToFirebase(isFlipped) },
                                    onDisconnect = {
                                        userRequestedDisconnect = true
                                        if (isSpectatorMode) {
                                            // Leaving spectator mode reloads the local settings
                                            // that applyMatchData overwrote.
                                            isSpectatorMode = false; isGameActive = false; currentMatchId = ""; isBroadcasting = false; loadSettings()
                                        } else {
                                            // Before unlinking, a final snapshot with
                                            // isMatchActive false is published so spectators hit
                                            // the match-ended branch of applyMatchData.
                                            if (isBroadcasting && currentMatchId.isNotEmpty()) {
                                                val finalState = LiveMatchData(currentMatchId, hName, gName, scoreH, scoreG, setsH, setsG, pointsH, pointsG, matchSecs, isTimerRunning = false, servingTeam = servingTeam, isSecondServe = isSecondServe, isFlipped = isFlipped, showPoints = showPoints, isMatchActive = false, lastPointDesc = lastPointDesc)
                                                LiveMatchRepository.updateMatch(currentMatchId, finalState)
                                            }
                                            // A synced board is blanked and disconnected off the
                                            // main thread; otherwise the GATT closes directly, and
                                            // an offline match is also ended, cleared and given no
                                            // match id.
                                            if (isSynced) CoroutineScope(Dispatchers.IO).launch(block = BlankBoardAndDisconnect(this@MainActivity)) else { disconnectGatt(); if (isOfflineMode) { isGameActive = false; isBroadcasting = false; resetMatchData(); currentMatchId = "" } }
                                        }
                                    },
                                    onOpenSettings = { currentTab = 2 },
                                    isSpectator = isSpectatorMode,
                                    liveMatchId = currentMatchId,
                                    onStartBroadcasting = {
                                        if (currentMatchId.isEmpty()) currentMatchId = LiveMatchRepository.generateMatchId()
                                        isBroadcasting = true
                                        syncToFirebase()
                                        currentMatchId
                                    },
                                    onStopBroadcasting = { isBroadcasting = false }
                                )
                            } else {
                                // Arguments in order: linking flag, haptics flag, the device
                                // connect handler, and the offline start handler.
                                ScanScreen(
                                    isLinking,
                                    hapticsEnabled,
                                    { device -> startSafeConnection(device) },
                                    {
                                        boardName = "Offline Match"; isSynced = false; isLinking = false; isOfflineMode = true
                                        // Starting offline while a match is already active keeps
                                        // its score; only a fresh start clears it.
                                        if (!isGameActive) resetMatchData()
                                        isGameActive = true; isTimerRunning = true
                                        // Posts the foreground notification at once, since no
                                        // board packet will trigger it.
                                        updateNotification()
                                    },
                                    onJoinLiveMatch = { matchId ->
                                        startSpectating(matchId)
                                    }
                                )
                            }
                        } }
                        1 -> { HistoryScreen { } }
                        2 -> {
                            // SettingsScreen receives whether a local match runs and whether the
                            // current game has no points. Saving always persists the values and
                            // refreshes the name history, but in spectator mode the live fields
                            // stay untouched because they mirror the remote match; otherwise they
                            // are applied, resent to a synced board through ResendNamesAndState,
                            // and published when broadcasting.
                            SettingsScreen(hName, gName, winBy, confettiEnabled, hapticsEnabled, themeMode, animationsEnabled, isNoAd, showPoints, tiebreakEnabled, tiebreakPoints, finalSetTiebreak, matchLength, proMode, isGameActive && !isSpectatorMode, pointsH == 0 && pointsG == 0, nameHistory, { h, g, wb, conf, hap, theme, anims, noAd, pts, tb, tbPts, fsTb, len, pro -> val settings = SettingsManager(context); settings.saveSettings(h, g, wb, conf, hap, theme, anims, noAd, pts, tb, tbPts, fsTb, len, pro); if (!isSpectatorMode) { settings.addNameToHistory(h); settings.addNameToHistory(g) }; nameHistory = settings.getNameHistory(); if (!isSpectatorMode) { hName = h; gName = g; winBy = wb; confettiEnabled = conf; hapticsEnabled = hap; themeMode = theme; animationsEnabled = anims; isNoAd = noAd; showPoints = pts; tiebreakEnabled = tb; tiebreakPoints = tbPts; finalSetTiebreak = fsTb; matchLength = len; proMode = pro; if(isSynced) scope.launch(block = ResendNamesAndState(this@MainActivity)); if (isBroadcasting) syncToFirebase() } }, { performSmartReset() }, { currentTab = 0 })
                        }
                    }
                }
            }
        }
    }

    // Zeroes the score, timer, flip, serve and last description; preferences are saved unless
    // spectating, and the blank state is published when broadcasting.
    internal fun resetMatchData() { scoreH = 0; scoreG = 0; setsH = 0; setsG = 0; pointsH = 0; pointsG = 0; matchSecs = 0; isTimerRunning = false; isFlipped = false; servingTeam = null; isSecondServe = false; lastPointDesc = ""; if(!isSpectatorMode) SettingsManager(this).saveSettings(hName, gName, winBy, confettiEnabled, hapticsEnabled, themeMode, animationsEnabled, isNoAd, showPoints, tiebreakEnabled, tiebreakPoints, finalSetTiebreak, matchLength, proMode); if (isBroadcasting) syncToFirebase() }
    // Each call clears only the lowest level holding points: with points 2-1, games 3-2 and sets
    // 1-0, the first call clears the points, the second the games, the third the sets, and the
    // fourth resets flip and clock. Spectators cannot reset; every other call ends by updating the
    // board, the notification and the broadcast.
    private fun performSmartReset() { if (isSpectatorMode) return; if (pointsH == 0 && pointsG == 0) { if (scoreH == 0 && scoreG == 0) { if (setsH == 0 && setsG == 0) { isFlipped = false; matchSecs = 0; isTimerRunning = false; lastPointDesc = "Match Fully Reset" } else { setsH = 0; setsG = 0; lastPointDesc = "Sets Reset" } } else { scoreH = 0; scoreG = 0; lastPointDesc = "Games Reset" } } else { pointsH = 0; pointsG = 0; lastPointDesc = "Points Reset" }; if (isSynced) sendStateUpdate(); updateNotification(); if (isBroadcasting) syncToFirebase() }

    // A null lastDesc keeps the previous description, whereas a non-null value replaces it.
    private fun updateStateLocally(h: Int, g: Int, sh: Int, sg: Int, ph: Int, pg: Int, sec: Int, run: Boolean, lastDesc: String? = null) {
        scoreH = h; scoreG = g; setsH = sh; setsG = sg; pointsH = ph; pointsG = pg; matchSecs = sec; isTimerRunning = run
        if (lastDesc != null) lastPointDesc = lastDesc
        updateNotification()
        if (isBroadcasting) syncToFirebase()
    }

    // A no-op unless broadcasting with a match id; overrideFlip lets a caller pass a flip value in
    // place of isFlipped, and isMatchActive is always true here.
    internal fun syncToFirebase(overrideFlip: Boolean? = null) {
        if (!isBroadcasting || currentMatchId.isEmpty()) return
        val matchData = LiveMatchData(currentMatchId, hName, gName, scoreH, scoreG, setsH, setsG, pointsH, pointsG, matchSecs, isTimerRunning, servingTeam, isSecondServe, overrideFlip ?: isFlipped, showPoints, true, lastPointDesc)
        LiveMatchRepository.updateMatch(currentMatchId, matchData)
    }

    internal fun sendStateUpdate() { sendPacketState(scoreH, scoreG, setsH, setsG, pointsH, pointsG, matchSecs, isTimerRunning, isFlipped) }
    internal fun sendNamesUpdate() { sendPacketNames(hName, gName) }

    // Packet of 14 bytes: start, type, games H and G, sets H and G, points H and G, flags, seconds
    // as a little-endian int in bytes 9 to 12, then the XOR of bytes 1 to 12. Flags bit 0 is
    // running and bit 1 is flipped, so running and flipped gives 3. Each count is truncated by
    // toByte, and both point bytes carry 5 when showPoints is off.
    internal fun sendPacketState(h: Int, g: Int, sh: Int, sg: Int, ph: Int, pg: Int, secs: Int, run: Boolean, flip: Boolean) {
        val pauseBit = if (run) 1 else 0; val flipBit = if (flip) 2 else 0; val flags = pauseBit or flipBit; if (!isSynced) return
        val payload = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
        payload.put(START_BYTE); payload.put(PKT_STATE); payload.put(h.toByte()); payload.put(g.toByte()); payload.put(sh.toByte()); payload.put(sg.toByte())
        val econPh = if (!showPoints) 5 else ph; val econPg = if (!showPoints) 5 else pg
        payload.put(econPh.toByte()); payload.put(econPg.toByte()); payload.put(flags.toByte()); payload.putInt(secs)
        val dataBytes = payload.array(); var chk = 0; for (i in 1 until 13) chk = chk xor (dataBytes[i].toInt() and 0xFF); payload.put(chk.toByte()); sendBytes(dataBytes)
    }

    internal fun sendPacketNames(h: String, g: String) {
        // Each name is cut to 12 characters, then UTF-8 encoded, so non-ASCII names can take more
        // than 12 bytes.
        if (!isSynced) return; val hBytes = h.take(12).toByteArray(); val gBytes = g.take(12).toByteArray()
        // Layout is start, type, home length, home bytes, guest length, guest bytes, checksum;
        // "Home" and "Guest" give 1+1+1+4+1+5+1 = 14 bytes with the XOR over bytes 1 to 12.
        val payload = ByteBuffer.allocate(1 + 1 + 1 + hBytes.size + 1 + gBytes.size + 1); payload.put(START_BYTE); payload.put(PKT_NAMES); payload.put(hBytes.size.toByte()); payload.put(hBytes); payload.put(gBytes.size.toByte()); payload.put(gBytes)
        val dataBytes = payload.array(); var chk = 0; for (i in 1 until dataBytes.size - 1) chk = chk xor (dataBytes[i].toInt() and 0xFF); payload.put(chk.toByte()); sendBytes(dataBytes)
    }

    internal fun updateNotification() {
        if (!isGameActive) return
        // Example: matchSecs 125 shows "02:05", and pointsH 4 with pointsG 3 shows "Ad-40 | 02:05"
        // when showPoints is on.
        val segments = arrayOf("0", "15", "30", "40"); val pHStr = if (pointsH < 4) segments[pointsH] else "Ad"; val pGStr = if (pointsG < 4) segments[pointsG] else "Ad"; val timeStr = String.format("%02d:%02d", matchSecs / 60, matchSecs % 60); val pScoreStr = if (showPoints) "$pHStr-$pGStr | $timeStr" else timeStr
        val intent = Intent(this, ScoreboardService::class.java).apply { putExtra("hName", hName); putExtra("gName", gName); putExtra("hScore", scoreH); putExtra("gScore", scoreG); putExtra("hSets", setsH); putExtra("gSets", setsG); putExtra("time", pScoreStr); putExtra("isRunning", isTimerRunning); putExtra("isFlipped", isFlipped) }
        // Every update restarts the foreground service with a fresh intent carrying the whole
        // display state.
        startForegroundService(intent)
    }

    // A new intent can be a spectate link, and the TOGGLE_TIMER action toggles the clock, then
    // pushes it to the board, notification and broadcast unless spectating.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleSpectatorDeepLink(intent); if (isGameActive) currentTab = 0; if (intent.action == "TOGGLE_TIMER" && !isSpectatorMode) { isTimerRunning = !isTimerRunning; sendStateUpdate(); updateNotification(); if(isBroadcasting) syncToFirebase() } }

    @SuppressLint("MissingPermission")
    private fun startSafeConnection(device: BluetoothDevice) {
        if (gatt != null) { gatt?.disconnect(); gatt?.close(); gatt = null }
        isLinking = true; isSynced = false; userRequestedDisconnect = false
        isOfflineMode = false; isSpectatorMode = false

        gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    // A button packet is start, type, button id, raw battery, then the XOR of bytes 1 to 3;
    // shorter packets or a mismatched checksum are dropped. A sync request is acted on once the
    // start and type bytes match and the packet has at least 4 bytes.
    private fun handleIncomingPacket(data: ByteArray) {
        if (data.isEmpty()) return; if (data[0] == START_BYTE && data.size >= 4) {
            if (data[1] == PKT_BUTTON) {
                val idx = data[2].toInt() and 0xFF; val batRaw = data[3].toInt() and 0xFF; var c = 0; for(i in 1..3) c = c xor (data[i].toInt() and 0xFF); if (data.size >= 5 && c.toByte() == data[4]) { remoteBattery = batRaw / 10f; setPendingButton(idx) }
            } else if (data[1] == PKT_REQ_SYNC) { CoroutineScope(Dispatchers.IO).launch(block = ResendNamesAndState(this)) }
        }
    }

    // Ignored while spectating; while isFlipped is set, home and guest codes swap, so BTN_H_UP (1)
    // becomes BTN_G_UP (3). Flip and reset act here at once, while all other codes wait for the UI
    // in the mailbox.
    private fun setPendingButton(id: Int) {
        if (isSpectatorMode) return
        var mappedId = id
        if (isFlipped) { when (id) { BTN_H_UP -> mappedId = BTN_G_UP; BTN_H_DOWN -> mappedId = BTN_G_DOWN; BTN_G_UP -> mappedId = BTN_H_UP; BTN_G_DOWN -> mappedId = BTN_H_DOWN; BTN_SET_H_UP -> mappedId = BTN_SET_G_UP; BTN_SET_H_DOWN -> mappedId = BTN_SET_G_DOWN; BTN_SET_G_UP -> mappedId = BTN_SET_H_UP; BTN_SET_G_DOWN -> mappedId = BTN_SET_H_DOWN } }
        if (mappedId == BTN_FLIP) { isFlipped = !isFlipped; sendStateUpdate(); return }
        if (mappedId == BTN_RESET) { performSmartReset(); return }
        _incomingButtonCode.value = mappedId
    }
    // Returns the pending code once and clears it, so a press is never handled twice; null when
    // none is waiting.
    fun getAndClearIncomingButton(): Int? { val code = _incomingButtonCode.value; if (code != null) _incomingButtonCode.value = null; return code }

    @SuppressLint("MissingPermission")
    private fun sendBytes(bytes: ByteArray) {
        if (gatt == null || txChar == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt?.writeCharacteristic(txChar!!, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        } else {
            @Suppress("DEPRECATION")
            txChar?.value = bytes
            @Suppress("DEPRECATION")
            gatt?.writeCharacteristic(txChar!!)
        }
    }

    @SuppressLint("MissingPermission")
    internal fun disconnectGatt() {
        stopService(Intent(this, ScoreboardService::class.java)); gatt?.disconnect(); gatt?.close(); gatt = null; isLinking = false; isSynced = false
    }

    // Closes the link and, when broadcasting, publishes a final snapshot with isMatchActive false
    // so spectators see the match end.
    override fun onDestroy() { super.onDestroy(); disconnectGatt(); if (isBroadcasting && currentMatchId.isNotEmpty()) { val finalState = LiveMatchData(currentMatchId, hName, gName, scoreH, scoreG, setsH, setsG, pointsH, pointsG, matchSecs, isTimerRunning = false, servingTeam = servingTeam, isSecondServe = isSecondServe, isFlipped = isFlipped, showPoints = showPoints, isMatchActive = false, lastPointDesc = lastPointDesc); LiveMatchRepository.updateMatch(currentMatchId, finalState) } }
}
