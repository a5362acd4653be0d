package com.dravefen.connect.model

import com.dravefen.connect.vpn.VpnController

import kotlinx.coroutines.delay

/**
 * Следит за рабочим окном корпоративного доступа: раз в 30 с обновляет предупреждение
 * (в последние warnMinutes — о скором разрыве), по истечении окна штатно останавливает VPN.
 * Сам выставляет expectedDisconnect: это отключение ожидаемое.
 */
internal class AppStateApplyCorporate(
    private val until: Long,
    private val state: AppState,
    private val access: CorporateAccess,
) {
    suspend fun run() {
        while (true) {
            val remainingMs = until - System.currentTimeMillis()
            // Checked every pass, so stop is requested again on each tick until the state reaches
            // Disconnected. The flag is set before stop so the drop counts as expected.
            if (remainingMs <= 0 && state.connectionState !is ConnectionState.Disconnected) {
                state.expectedDisconnect = true
                state.connectionState = ConnectionState.Disconnecting
                VpnController.stop(state.application)
            }
            val reason = if (access.sessionReason == "hours") {
                "исчерпан дневной лимит часов"
            } else {
                "заканчивается рабочее окно"
            }
            state.sessionWarning = when {
                remainingMs <= 0 -> "Доступ на сегодня закончен — $reason"
                remainingMs <= access.warnMinutes * 60_000L -> {
                    // Rounds up to whole minutes: 61 000 ms shows 2 and 1 ms shows 1, so the
                    // warning never reads 0.
                    val mins = (remainingMs + 59_999) / 60_000
                    "Соединение будет разорвано через $mins мин — $reason"
                }
                else -> null
            }
            // With this period, the stop can come up to 30 s after the window ends.
            delay(30_000)
        }
    }
}
