/*
 * Collects VPN progress text into AppState through the kind-0 branch.
 */
package com.dravefen.connect.model

import com.dravefen.connect.vpn.VpnController

internal suspend fun collectProgress(state: AppState) {
    VpnController.progress.collect(AppTextCollector(state, 0))
}
