/*
 * Renders the main connection screen from an AppState. It reads the connection state, target,
 * active and chosen mode and the corporate reserve rule, then derives an accent colour and a
 * status line. These feed a scrolling column that holds the update banner, the globe button, the
 * status texts and a row of mode, node and reserve buttons. Clicks go back into AppState through
 * updateConnectMode, showToast, connect and AppAction, or out through the two navigation
 * callbacks. Fixed labels come from ConnectScreenComposables holders, which the row and text
 * extensions cast to content lambdas. A one-second ticker runs only while Connected, and the
 * reserve switch passes through a confirm dialog kept in local state.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectMode
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.service.Updater
import com.dravefen.connect.ui.components.BrandLogo
import com.dravefen.connect.ui.theme.LocalGfiPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The main screen: globe connect button, mode orbit buttons, reserve switch and status texts. */
@Composable
fun ConnectScreen(app: AppState, onOpenNetworkStatus: () -> Unit, onOpenProfile: () -> Unit) {
    val palette = LocalGfiPalette.current
    val state = app.connectionState
    val target = app.target
    // When corporate is null, the safe call yields null, which is not equal to false, so the
    // reserve channel counts as allowed. Only an explicit false denies it.
    val reserveDenied = app.corporate?.reserveAllowed == false
    // Only the reserve button sets this flag, and only when reserve is not denied. Every exit from
    // the dialog below clears it.
    var confirmReserve by remember { mutableStateOf(false) }
    // A Node target runs on the main channel, so it is checked before activeMode.
    val accent = when {
        target is ConnectionTarget.Node -> palette.modeDirect
        app.activeMode == ConnectMode.MAIN -> palette.modeMain
        app.activeMode == ConnectMode.SOLLALIA -> palette.modeSollalia
        else -> null
    }
    // The ticker below rewrites this value once a second. Because the status text reads it, each
    // write recomposes the screen with a fresh uptime.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    if (state is ConnectionState.Connected) {
        // The effect is keyed on the Connected value, so a new value such as a changed sinceMillis
        // restarts the loop. Once state leaves Connected the if no longer calls the effect and it
        // is cancelled; delay is where that cancellation lands.
        LaunchedEffect(state) {
            while (true) {
                now = System.currentTimeMillis()
                delay(1000)
            }
        }
    }
    // Example: 3725000 ms since connecting gives "Подключено · 1:02:05". The else branch covers
    // Disconnected and any other state, which all read as disconnected.
    val status = when (state) {
        is ConnectionState.Connected -> "Подключено · " + uptimeText(now - state.sinceMillis)
        is ConnectionState.Connecting -> "Подключение…"
        is ConnectionState.Disconnecting -> "Отключение…"
        else -> "Отключено"
    }

    Column(
        Modifier.fillMaxSize().background(palette.paper).statusBarsPadding().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        UpdateBanner()
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandLogo(22.dp)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenProfile) {
                Icon(Icons.Filled.AccountCircle, contentDescription = "Профиль", tint = palette.inkSoft)
            }
        }
        // The description says "connect" only for Disconnected; Connecting and Disconnecting
        // already say "disconnect", and isPending is true for both.
        GlobeButton(
            isActive = state is ConnectionState.Connected,
            onClick = AppAction(app, 3),
            modifier = Modifier.padding(top = 16.dp).semantics {
                contentDescription = if (state is ConnectionState.Disconnected) "Подключить" else "Отключить"
            },
            accent = accent,
            isPending = state is ConnectionState.Connecting || state is ConnectionState.Disconnecting,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The mark follows activeMode, the channel actually in use, rather than connectMode,
            // the one the user picked.
            if (app.activeMode == ConnectMode.SOLLALIA) {
                SollaliaMark(Modifier.size(18.dp), palette.modeSollalia, palette.accent)
            }
            Text(status, color = palette.ink, fontSize = 17.sp)
        }
        Text(target.title, color = palette.inkSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
        // This line and the error, toast and warning lines below each take space only while their
        // value is non-null.
        app.connectionProgress?.let { Text(it, color = palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
        app.connectionError?.let { error ->
            Row(Modifier.padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, color = palette.warn, fontSize = 13.sp, modifier = Modifier.weight(1f, fill = false))
                // The close button on the error passes app and 4 to AppAction, while the globe
                // button passes 3.
                IconButton(onClick = AppAction(app, 4)) {
                    Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = palette.muted)
                }
            }
        }
        app.toast?.let { Text(it, color = palette.ink, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }
        app.sessionWarning?.let { Text(it, color = palette.warn, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }

        Row(
            Modifier.padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // mapOf keeps insertion order, so the pills always appear as AUTO, MAIN, SOLLALIA.
            val colors = mapOf(
                ConnectMode.AUTO to palette.modeAuto,
                ConnectMode.MAIN to palette.modeMain,
                ConnectMode.SOLLALIA to palette.modeSollalia,
            )
            for ((mode, color) in colors) {
                // Each lambda captures its own loop value of mode, so every pill sets only its own
                // mode.
                ModeOrbitButton(mode, app.connectMode == mode, color, { app.updateConnectMode(mode) })
            }
            // The node pill is selected when the target is a Node, and clicking it opens network
            // status rather than changing the mode.
            DirectOrbitButton(target is ConnectionTarget.Node, onOpenNetworkStatus)
            // A denied click shows a toast with 3000 as its second argument instead of opening the
            // dialog. The button stays clickable and only its tint changes.
            ReserveIconButton(
                onClick = {
                    if (reserveDenied) app.showToast("Резервный канал запрещён правилами компании", 3000)
                    else confirmReserve = true
                },
                isActive = target is ConnectionTarget.Reserve,
                isDenied = reserveDenied,
            )
        }
        TextButton(onClick = onOpenNetworkStatus, modifier = Modifier.padding(vertical = 12.dp), content = ConnectScreenComposables.serverSettingsLabel.row)
    }

    // The confirm button clears the flag before calling connect(ConnectionTarget.Reserve), so the
    // dialog closes in the same click that starts the switch.
    if (confirmReserve) {
        AlertDialog(
            onDismissRequest = { confirmReserve = false },
            title = ConnectScreenComposables.reserveSwitchTitle.text,
            text = ConnectScreenComposables.reserveSwitchMessage.text,
            confirmButton = {
                TextButton(onClick = {
                    confirmReserve = false
                    app.connect(ConnectionTarget.Reserve)
                }, content = ConnectScreenComposables.switchLabel.row)
            },
            dismissButton = {
                TextButton(onClick = { confirmReserve = false }, content = ConnectScreenComposables.cancelLabel.row)
            },
        )
    }
}

/**
 * Negative differences clamp to zero. Example: 59000 ms gives "00:59", 3600000 ms gives "1:00:00"
 * with unpadded hours, and anything under an hour uses zero-padded minutes and seconds.
 */
private fun uptimeText(millis: Long): String {
    val s = (millis / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}

/** A pill button for one connect mode, filled with [color] when selected and outlined otherwise. */
@Composable
fun ModeOrbitButton(mode: ConnectMode, selected: Boolean, color: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val palette = LocalGfiPalette.current
    // The when has no else, so adding a ConnectMode value requires a branch here and an entry in
    // the colors map in ConnectScreen.
    val label = when (mode) {
        ConnectMode.AUTO -> "Авто"
        ConnectMode.MAIN -> "Основной"
        ConnectMode.SOLLALIA -> "Sollalia"
    }
    OrbitPill(label, selected, color, onClick, modifier) {
        // When selected, the icon switches to the paper colour so it stays visible on the filled
        // pill.
        if (mode == ConnectMode.SOLLALIA) SollaliaMark(Modifier.size(14.dp), if (selected) palette.paper else color, palette.accent)
    }
}

/** The "direct to a node" orbit button, tinted with the direct-mode colour. */
@Composable
fun DirectOrbitButton(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The pill has no icon, and the semantics block is appended to the caller's modifier rather
    // than replacing it.
    OrbitPill(
        "Узел", selected, LocalGfiPalette.current.modeDirect, onClick,
        modifier.semantics { DirectOrbitSemantics(this as SemanticsConfiguration) },
    )
}

@Composable
private fun OrbitPill(label: String, selected: Boolean, color: Color, onClick: () -> Unit, modifier: Modifier, icon: @Composable () -> Unit = {}) {
    val palette = LocalGfiPalette.current
    val shape = RoundedCornerShape(50)
    // Background and border come before clickable and padding, so the click area covers the whole
    // pill including its padding. RoundedCornerShape(50) is in percent, which gives fully round
    // ends.
    Row(
        modifier
            .background(if (selected) color else Color.Transparent, shape)
            .border(1.2.dp, color, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        icon()
        Text(label, color = if (selected) palette.paper else color, fontSize = 13.sp)
    }
}

/** Switches to the reserve channel; accent when it is the target, muted when the company forbids it. */
@Composable
fun ReserveIconButton(onClick: () -> Unit, isActive: Boolean, modifier: Modifier = Modifier, isDenied: Boolean = false) {
    val palette = LocalGfiPalette.current
    // isDenied is checked first, so a denied reserve looks muted even while it is the active
    // target.
    val tint = when {
        isDenied -> palette.muted
        isActive -> palette.accent
        else -> palette.inkSoft
    }
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(Icons.Filled.Shield, contentDescription = "Резервный канал", tint = tint)
    }
}

/** The Sollalia mark: three stacked diamonds with a tail, drawn by SollaliaMarkDraw. */
@Composable
fun SollaliaMark(modifier: Modifier, fan: Color, tail: Color) {
    // The draw block is built from the two colours on every draw and applied to the Canvas
    // DrawScope.
    Canvas(modifier) { SollaliaMarkDraw(fan, tail)(this) }
}

/** Offers an available update, shows the install in progress and its failure. */
@Composable
fun UpdateBanner() {
    val palette = LocalGfiPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The banner shows whatever Updater.state currently holds and recomposes on each new value.
    val state by Updater.state.collectAsState()
    // Copying the delegated value into a local lets the when below smart-cast to each State
    // subtype.
    val current = state
    // The early return means the Idle state draws nothing and takes no space on the screen.
    if (current is Updater.State.Idle) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(palette.surface2, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        when (current) {
            is Updater.State.Available -> {
                Text("Доступно обновление ${current.release.versionName}", color = palette.ink, fontSize = 13.sp)
                Row {
                    // The install job runs in the scope from rememberCoroutineScope, which is tied
                    // to this composition, not inside the click handler itself.
                    TextButton(onClick = { scope.launch { UpdateBannerInstallJob(context, current)() } }) { Text("Установить") }
                    TextButton(onClick = UpdateBannerReset()) { Text("Позже", color = palette.muted) }
                }
            }
            is Updater.State.Installing -> Text("Устанавливаю обновление…", color = palette.ink, fontSize = 13.sp)
            is Updater.State.Failed -> {
                Text(current.message, color = palette.warn, fontSize = 13.sp)
                TextButton(onClick = UpdateBannerReset()) { Text("Понятно") }
            }
            else -> Unit
        }
    }
}
