/*
 * Every 15 minutes, refreshes the subscription if logged in; failures are swallowed so looping
 * continues.
 */
package com.dravefen.connect.model

import kotlinx.coroutines.delay

internal suspend fun periodicRefresh(state: AppState) {
    while (true) {
        delay(15 * 60_000L)
        if (state.authStage == AuthStage.LoggedIn) {
            runCatching { state.refreshSubscription() }
        }
    }
}
