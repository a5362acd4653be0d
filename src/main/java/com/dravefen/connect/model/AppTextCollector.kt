/*
 * Routes VPN text flows into AppState: kind 0 writes connection progress, and any other kind
 * treats the value as a channel warning shown as the connection error.
 */
package com.dravefen.connect.model

import kotlinx.coroutines.flow.FlowCollector

internal class AppTextCollector(
    private val state: AppState,
    private val kind: Int,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        when (kind) {
            0 -> state.connectionProgress = value

            else -> {
                // A null warning clears the error only when it matches one of two warning
                // messages, so other errors stay visible.
                if (value != null) {
                    state.connectionError = value
                } else if (state.connectionError == "Сеть GFI ИИ недоступна — воспользуйтесь резервным подключением" ||
                    state.connectionError == "Свои серверы не отвечают — проверьте подключение"
                ) {
                    // Сервис снял предупреждение — убираем связанную с ним ошибку.
                    state.connectionError = null
                }
            }
        }
    }
}
