/*
 * Hosts the Compose UI and listens for tunnel status and progress broadcasts while the activity
 * lives. onCreate registers the receiver, then builds content where the AppState view model's
 * appearance picks the theme, a SideEffect matches system bar icons to it, and RootNav renders
 * inside GFIConnectTheme. onDestroy removes the receiver.
 */
package com.dravefen.connect

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravefen.connect.model.AppAppearance
import com.dravefen.connect.model.AppState
import com.dravefen.connect.ui.theme.GFIConnectTheme
import com.dravefen.connect.vpn.TunnelStateReceiver

class MainActivity : ComponentActivity() {
    /**
     * Kept as a field because unregisterReceiver needs the same instance that was registered.
     */
    private val receiver = TunnelStateReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on the application context and unregistered in onDestroy, so an activity
        // recreated by a rotation does not add a second receiver.
        val filter = IntentFilter("com.dravefen.connect.TUNNEL_STATUS")
        filter.addAction("com.dravefen.connect.TUNNEL_PROGRESS")
        // The export flag exists from API 33; RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            applicationContext.registerReceiver(receiver, filter)
        }
        enableEdgeToEdge()
        setContent {
            val appState: AppState = viewModel()
            // Masks uiMode to its night bits, so this is true only for SYSTEM appearance in night
            // mode; SYSTEM in day mode gives false.
            val systemDark =
                appState.appearance == AppAppearance.SYSTEM &&
                    (LocalConfiguration.current.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            val useDarkTheme = when (appState.appearance) {
                AppAppearance.SYSTEM -> systemDark
                AppAppearance.LIGHT -> false
                AppAppearance.DARK -> true
            }
            // Runs after every successful composition, so bar icons follow appearance changes.
            SideEffect {
                val window = this@MainActivity.window
                val root = window.decorView
                // Dark system bar icons on a light theme, light icons on a dark theme.
                val lightIcons = !useDarkTheme
                WindowInsetsControllerCompat(window, root).apply {
                    isAppearanceLightStatusBars = lightIcons
                    isAppearanceLightNavigationBars = lightIcons
                }
            }
            GFIConnectTheme(darkTheme = useDarkTheme) {
                RootNav(appState = appState)
            }
        }
    }

    override fun onDestroy() {
        applicationContext.unregisterReceiver(receiver)
        super.onDestroy()
    }
}
