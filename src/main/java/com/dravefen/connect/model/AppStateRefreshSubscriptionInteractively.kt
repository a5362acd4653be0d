/*
 * Refreshes the subscription, remeasures latencies, then clears the busy flag and shows a toast
 * reporting the outcome.
 */
package com.dravefen.connect.model

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun AppState.refreshSubscriptionInteractively() {
    // Set before launching, so the busy state is visible immediately.
    isRefreshingStatus = true
    viewModelScope.launch {
        val ok = refreshSubscription()
        measureLatenciesNow()
        isRefreshingStatus = false
        showToast(if (ok) "Статус обновлён" else "Не получилось обновить статус", 3_000)
    }
}
