package com.dravefen.connect.model

import com.dravefen.connect.vpn.VpnController

import kotlinx.coroutines.delay

/**
 * Страховка от бесконечного «Подключение…»: если через 90с состояние всё ещё Connecting,
 * VPN останавливается штатным stop, UI-состояние приводится к Disconnected и выставляется
 * ошибка. Если к этому моменту состояние уже сменилось — страховка молча снимается.
 */
internal class AppStateArmConnectTimeout(
    private val state: AppState,
) {
    suspend fun run() {
        delay(90_000)
        if (state.connectionState !is ConnectionState.Connecting) return
        // Set before stop so the drop is not reported as a failure.
        state.expectedDisconnect = true
        state.connectionState = ConnectionState.Disconnected
        VpnController.stop(state.application)
        // Read after stop; the generic text is used when no error was recorded.
        state.connectionError = VpnController.lastError
            ?: "Подключение не удалось — попробуйте ещё раз или включите резерв"
    }
}
