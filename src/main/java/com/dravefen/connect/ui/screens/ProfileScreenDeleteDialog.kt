/*
 * Renders the confirm button of the delete-account dialog. A click hides the confirmation, raises
 * the deleting flag, clears any earlier error, then launches deletion in the supplied scope. When
 * deleteAccount returns, the flag drops, and the message is set only if it returned false.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dravefen.connect.model.AppState
import com.dravefen.connect.ui.theme.GfiPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileScreenDeleteDialog(
    private val scope: CoroutineScope,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val app: AppState,
    private val deleteError: MutableState<String?>,
    private val palette: GfiPalette,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showDeleteConfirm.value = false
                deleting.value = true
                deleteError.value = null
                scope.launch {
                    val ok = app.deleteAccount()
                    // Reset before checking the result, so both outcomes end the deleting state.
                    deleting.value = false
                    if (!ok) {
                        deleteError.value = "Не удалось удалить аккаунт. Попробуйте позже."
                    }
                }
            },
        ) {
            Text("Удалить", color = palette.ink)
        }
    }
}
