package com.dravefen.connect.model

/**
 * Same refresh as connectFreshRefresh, kept under its own name for the resolved path.
 */
internal suspend fun AppState.connectResolvedRefresh() = refreshSubscription()
