/*
 * Refreshes the subscription once; unlike periodicRefresh, exceptions reach the caller.
 */
package com.dravefen.connect.model

internal suspend fun startSubscriptionRefresh(state: AppState) {
    state.refreshSubscription()
}
