package com.dravefen.connect.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The app process's receiver of the tunnel services' status and progress broadcasts. */
class TunnelStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Progress broadcasts only update the progress text and never touch the status or the
        // error.
        if (intent.action == "com.dravefen.connect.TUNNEL_PROGRESS") {
            VpnController._progress.value = intent.getStringExtra("progress")
            return
        }
        val source = intent.getStringExtra("source")
        // Broadcasts from a source other than the live channel are ignored.
        val live = VpnController.currentChannelService
        // A broadcast with no source still passes, as does any broadcast while no channel is live.
        if (live != null && source != null && source != live) return
        // The previous error is kept when the broadcast carries none.
        intent.getStringExtra("error")?.let { VpnController.lastError = it }
        val running = intent.getBooleanExtra("running", false)
        // A missing running extra counts as false and publishes DISCONNECTED.
        VpnController.publish(if (running) VpnStatus.CONNECTED else VpnStatus.DISCONNECTED)
    }
}
