/*
 * Holds the app state and back callback and passes both unchanged to ProfileScreen when invoked.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.Composable
import com.dravefen.connect.model.AppState

/** Profile screen composables. */
internal class ProfileScreenRoute(
    private val app: AppState,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        ProfileScreen(app, onBack)
    }
}
