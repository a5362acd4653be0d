/*
 * Delegates a fresh connect refresh straight to refreshSubscription and returns its result.
 */
package com.dravefen.connect.model

internal suspend fun AppState.connectFreshRefresh() = refreshSubscription()
