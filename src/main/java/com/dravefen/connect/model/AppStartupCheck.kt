package com.dravefen.connect.model

import android.app.Application
import android.content.Intent
import com.dravefen.connect.vpn.GFIReserveService
import com.dravefen.connect.vpn.DraveFenService
import com.dravefen.connect.vpn.VpnController
import com.dravefen.connect.vpn.VpnStatus
import com.dravefen.connect.vpn.isRunning

/**
 * Проверяет при старте, запущен ли уже один из VPN-сервисов, и затем
 * подписывает [AppState] на статус VPN.
 */
internal suspend fun appStartupCheck(
    app: Application,
    state: AppState,
) {
    val channelServices = listOf<Class<*>>(DraveFenService::class.java, GFIReserveService::class.java)
    // DraveFenService is checked first, so if both services are running, it is the one adopted.
    val svc = channelServices.firstOrNull { isRunning(app, it) }
    if (svc == null) {
        VpnController.setStatus(VpnStatus.DISCONNECTED)
    } else {
        VpnController.currentChannelService = svc.name
        VpnController.setStatus(VpnStatus.CONNECTING)
        // Запрашиваем у работающего сервиса его текущий статус.
        runCatching { app.startService(Intent(app, svc).setAction("com.dravefen.connect.QUERY")) }
            .onFailure { VpnController.setStatus(VpnStatus.DISCONNECTED) }
    }
    // Collection starts only after the initial status has been set above.
    VpnController.status.collect(AppStatusCollector(state))
}
