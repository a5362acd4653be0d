/*
 * Maps each VPN status emission onto AppState's connection fields. CONNECTED clears the timeout
 * and retry count and stamps the connect time. DISCONNECTED either keeps Connecting, during a
 * channel switch or a successful fallback, or tears the state down and may schedule a reconnect.
 * CONNECTING only sets Connecting.
 */
package com.dravefen.connect.model

import com.dravefen.connect.vpn.VpnController
import com.dravefen.connect.vpn.VpnStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

/**
 * Переносит изменения статуса VPN-сервиса в состояние [AppState].
 */
internal class AppStatusCollector(
    private val state: AppState,
) : FlowCollector<VpnStatus> {
    override suspend fun emit(value: VpnStatus) {
        when (value) {
            VpnStatus.CONNECTED -> {
                state.connectTimeout?.cancel()
                state.reconnectAttempt = 0
                state.expectedDisconnect = false
                // Repeated CONNECTED emissions keep the first timestamp, so the connection start
                // time is not reset.
                if (state.connectionState !is ConnectionState.Connected) {
                    state.connectionState = ConnectionState.Connected(System.currentTimeMillis())
                }
            }

            VpnStatus.DISCONNECTED -> {
                // Во время переключения каналов без ошибки показываем
                // «Подключение…», а не отключение.
                if (state.switchingChannels && VpnController.lastError == null) {
                    state.expectedDisconnect = false
                    state.connectionState = ConnectionState.Connecting
                    return
                }
                // This is read before the state is overwritten to Disconnected. Connecting also
                // counts, so a failed attempt records the error and can trigger a reconnect.
                val wasConnected = state.connectionState !is ConnectionState.Disconnected
                val cs = state.connectionState
                // If fallbackToSollaliaIfPossible succeeds, the state stays Connecting and no
                // reconnect is scheduled.
                if (cs is ConnectionState.Connecting && state.fallbackToSollaliaIfPossible()) {
                    state.expectedDisconnect = false
                    return
                }
                state.connectTimeout?.cancel()
                state.connectionState = ConnectionState.Disconnected
                state.activeMode = null
                if (wasConnected) state.connectionError = VpnController.lastError
                // Переподключаемся только при неожиданном обрыве,
                // который не был вызван остановкой со стороны системы.
                val unexpectedDisconnect = wasConnected && !state.expectedDisconnect && !VpnController.stoppedBySystem
                // The flag is cleared so that it applies to one disconnect only.
                state.expectedDisconnect = false
                // The null reconnectJob check stops a second reconnect from stacking, and one
                // specific error message turns auto-reconnect off for that failure.
                if (unexpectedDisconnect && state.autoReconnectEnabled &&
                    VpnController.lastError != "Свои серверы не отвечают — проверьте их настройки и подключитесь снова" &&
                    state.reconnectJob == null
                ) {
                    state.scheduleReconnect()
                }
            }

            VpnStatus.CONNECTING -> {
                state.connectionState = ConnectionState.Connecting
            }
        }
    }
}
