/*
 * Launches each VPN permission intent emitted by VpnController.permissionRequests through the
 * given launcher, suspending while it collects.
 */
package com.dravefen.connect

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import com.dravefen.connect.vpn.VpnController

suspend fun rootNavPermissionLoop(consent: ManagedActivityResultLauncher<Intent, *>) {
    VpnController.permissionRequests.collect { RootNavPermissionCollector(0, consent).emit(it) }
}
