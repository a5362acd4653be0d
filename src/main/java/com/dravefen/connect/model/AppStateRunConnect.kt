/*
 * Starts a connection to a new or current target after several checks: account rules, route
 * availability, a route plan built on the IO dispatcher and, for personal targets, an ordered list
 * of personal server ids. Each failed check sets a connection error and returns before any state
 * changes. Only after all checks pass does it record the target, save the selection to
 * SessionStore, and set Connecting. It then launches a timeout job and the connect job in
 * viewModelScope, passing the earlier state and target to connectResolved.
 */
package com.dravefen.connect.model

import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import com.dravefen.connect.vpn.VpnController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun AppState.runConnect(newTarget: ConnectionTarget?, keepAutoProgress: Boolean) {
    if (corporateSecurityUnavailable) {
        setConnectionError("Не удалось прочитать правила учётной записи. Войдите заново.")
        return
    }
    if (corporate == null && !directRoutesAvailable) {
        setConnectionError("Не удалось прочитать прямые маршруты — проверьте настройки")
        return
    }
    // A corporate scope gets no direct routes. Otherwise the direct routes confirmed available
    // above are used.
    val activeRoutes = if (corporate != null) emptyList() else directRoutes
    // A null newTarget keeps the current target, so a reconnect builds the plan for whatever is
    // already selected.
    val targetForBuild = newTarget ?: target
    val targetIsReserve = targetForBuild is ConnectionTarget.Reserve
    val plan = try {
        withContext(Dispatchers.IO) {
            AppStateConnectPlan(this@runConnect, activeRoutes, targetIsReserve).run()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a settings
        // error.
        throw e
    } catch (e: Exception) {
        setConnectionError("Настройки сохранены, но не применены. ${e.message ?: "Не удалось проверить маршруты"}")
        return
    }
    val expandedPersonalIds: List<String>
    val resolvedTarget = newTarget ?: target
    if (resolvedTarget is ConnectionTarget.Personal || resolvedTarget is ConnectionTarget.PersonalAuto) {
        // Personal servers need a logged-in account with no corporate scope.
        if (corporate != null || authStage != AuthStage.LoggedIn) {
            setConnectionError("Свои серверы недоступны для этой учётной записи")
            return
        }
        try {
            val ordered = withContext(Dispatchers.IO) {
                AppStateConnectPersonalIds(this@runConnect, resolvedTarget, plan).ids()
            }
            expandedPersonalIds = ordered
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setConnectionError("Не удалось подготовить свои серверы. Проверьте список и настройки.")
            return
        }
    } else {
        expandedPersonalIds = emptyList()
    }
    // These are captured before any field changes so connectResolved receives the state and target
    // as they were before this call.
    val stateBeforeChange = connectionState
    val targetBeforeChange = target
    VpnController.stoppedBySystem = false
    // The fallback flags reset unless the caller is continuing an automatic attempt sequence.
    if (!keepAutoProgress) {
        autoFellBackToSollalia = false
        autoTriedBoth = false
    }
    // Live status is remembered only when first switching into Reserve, so a repeated Reserve call
    // keeps the earlier value.
    if (newTarget is ConnectionTarget.Reserve && target !is ConnectionTarget.Reserve) {
        liveBeforeReserve = connectionState is ConnectionState.Connected
    }
    if (newTarget != null) {
        target = newTarget
        val notReserve = newTarget !is ConnectionTarget.Reserve
        // Reserve never becomes the preferred target.
        if (notReserve) {
            preferredTarget = newTarget
        }
        // The saved selection follows the target: a node stores its endpoint, a balancer clears
        // both keys, a personal server stores its id, and personal auto stores the literal auto.
        when (newTarget) {
            is ConnectionTarget.Node -> {
                SessionStore.prefs.edit { putString("session.selectedNodeEndpoint", newTarget.node.endpoint) }
                SessionStore.prefs.edit { putString("session.selectedPersonal", null) }
            }

            is ConnectionTarget.Balancer -> {
                SessionStore.prefs.edit { putString("session.selectedNodeEndpoint", null) }
                SessionStore.prefs.edit { putString("session.selectedPersonal", null) }
            }

            else -> {
                // Reserve and any other remaining target leave the saved selection untouched.
                if (notReserve) {
                    if (newTarget is ConnectionTarget.Personal) {
                        SessionStore.prefs.edit { putString("session.selectedNodeEndpoint", null) }
                        SessionStore.prefs.edit { putString("session.selectedPersonal", newTarget.id) }
                    } else if (newTarget is ConnectionTarget.PersonalAuto) {
                        SessionStore.prefs.edit { putString("session.selectedNodeEndpoint", null) }
                        SessionStore.prefs.edit { putString("session.selectedPersonal", "auto") }
                    }
                }
            }
        }
    }
    connectionState = ConnectionState.Connecting
    setConnectionError(null)
    // The earlier timeout is cancelled before a new one is armed, so only one timer can fire per
    // attempt.
    connectTimeout?.cancel()
    connectTimeout = viewModelScope.launch { AppStateArmConnectTimeout(this@runConnect).run() }
    connectJob = viewModelScope.launch {
        connectResolved(
            previousState = stateBeforeChange,
            previousTarget = targetBeforeChange,
            personalIds = expandedPersonalIds,
            routes = plan,
        )
    }
}
