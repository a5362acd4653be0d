/*
 * Runs account deletion and reports the outcome through two shared Compose states: it clears the
 * deleting flag once the call returns, and sets the error message only on failure.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.dravefen.connect.model.AppState

internal class ProfileScreenDeleteAccountJob(
    private val app: AppState,
    private val deleting: MutableState<Boolean>,
    private val deleteError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val ok = app.deleteAccount()
        // Cleared on success and on failure alike, so nothing waits on the flag after the call
        // ends.
        deleting.value = false
        if (!ok) {
            deleteError.value = "Не удалось удалить аккаунт. Попробуйте позже."
        }
    }
}
