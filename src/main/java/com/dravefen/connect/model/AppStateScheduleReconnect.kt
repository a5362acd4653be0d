/*
 * Retries the connection with growing back-off delays, kept in reconnectJob and reconnectAttempt.
 * Each try allows eight seconds for a result. The loop ends on success, when the delay list runs
 * out, or when auto-reconnect is off or the state is no longer disconnected.
 */
package com.dravefen.connect.model

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun AppState.scheduleReconnect() {
    reconnectJob = viewModelScope.launch {
        val delays = listOf(1L, 3L, 5L, 10L, 20L, 30L)
        // After six attempts nothing more is scheduled.
        if (reconnectAttempt >= delays.size) {
            reconnectJob = null
            return@launch
        }

        // Attempt 0 waits 1 second and attempt 2 waits 5 seconds.
        delay(delays[reconnectAttempt] * 1000)

        while (true) {
            reconnectAttempt += 1

            if (!autoReconnectEnabled || connectionState !is ConnectionState.Disconnected) {
                reconnectJob = null
                return@launch
            }

            connect()
            delay(8000)

            if (connectionState is ConnectionState.Connected || reconnectAttempt >= delays.size) {
                reconnectJob = null
                return@launch
            }

            delay(delays[reconnectAttempt] * 1000)
        }
    }
}
