/*
 * Collects VPN channel warnings into AppState through the kind-1 branch.
 */
package com.dravefen.connect.model

import com.dravefen.connect.vpn.VpnController

internal suspend fun collectChannelWarning(state: AppState) {
    VpnController.channelWarning.collect(AppTextCollector(state, 1))
}
