/*
 * Wraps an AppState in a no-argument function object; classId picks one branch at invoke time, and
 * any value outside 0–5 falls through to sign-out.
 */
package com.dravefen.connect.ui.screens

import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AuthStage
import com.dravefen.connect.model.refreshSubscriptionInteractively

// One shared AppState action; classId picks which operation runs.
class AppAction(
    private val app: AppState,
    private val classId: Int,
) : (() -> Unit) {
    override fun invoke() {
        when (classId) {
            0 -> app.startTelegramLogin()
            1 -> {
                // A null login job is skipped, so Idle is set whether or not a login was running.
                app.loginJob?.cancel()
                app.authStage = AuthStage.Idle
            }
            2 -> app.startTelegramLogin()
            3 -> app.toggleConnection()
            4 -> app.setConnectionError(null)
            5 -> app.refreshSubscriptionInteractively()
            else -> app.signOut()
        }
    }
}
