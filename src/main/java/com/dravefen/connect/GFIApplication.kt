/*
 * Sets up process-wide state at app start. A crash handler is installed first, chained in front of
 * the previous default, so that later startup failures are caught. Engine assets are then prepared
 * in every process. Only the main process goes on to attach the updater, make sure session
 * preferences exist, and register a receiver for the tunnel status and progress broadcasts.
 */
package com.dravefen.connect

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.dravefen.connect.model.SessionStore
import com.dravefen.connect.service.CrashTraceHandler
import com.dravefen.connect.service.Updater
import com.dravefen.connect.vpn.TunnelStateReceiver
import com.dravefen.connect.vpn.XrayEngine

class GFIApplication :
    Application() {

    override fun onCreate() {
        super.onCreate()

        // Chain the crash handler in front of the previously installed one.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashTraceHandler(previousHandler, this))

        // A failure here is only logged, so startup continues without the assets.
        runCatching { XrayEngine.prepareAssets(this) }
            .onFailure { Log.e("GFI", "не разложил ресурсы: ${it.message}") }

        // Secondary processes (e.g. the VPN service process) skip the rest of the setup.
        if (!isMainProcess()) return
        Updater.attach(this)

        // A throwing read of prefs is taken to mean it is unset, so it is assigned only then and
        // an existing value is kept.
        if (runCatching { SessionStore.prefs }.isFailure) SessionStore.prefs = applicationContext.getSharedPreferences(
            "gfi.session",
            Context.MODE_PRIVATE
        )

        val receiver = TunnelStateReceiver()
        val filter = IntentFilter("com.dravefen.connect.TUNNEL_STATUS").apply { addAction("com.dravefen.connect.TUNNEL_PROGRESS") }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(receiver, filter)
    }

    /** True when the current process name is unknown or equals the package name. */
    private fun isMainProcess(): Boolean {
        val pkg = packageName
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Application.getProcessName()
        } else {
            val am = getSystemService(ActivityManager::class.java)
            // Before API 33 the name is found by matching this pid among running processes, and it
            // is null if none match.
            am?.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
        }
        // An unknown name counts as main, so setup still runs when detection fails.
        return current == null || current == pkg
    }
}
