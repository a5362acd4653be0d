package com.dravefen.connect.model

/**
 * Same refresh as connectFreshRefresh, kept under its own name for the resolved path.
 */
internal suspend fun AppState.connectResolvedRefresh() = refreshSubscription()

/** Waits for the company scope from the server; true when a fresh one arrived. */
internal suspend fun awaitCorporate(state: AppState): Boolean = state.connectResolvedRefresh()
