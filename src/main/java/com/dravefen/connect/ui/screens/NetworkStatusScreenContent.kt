/*
 * Holds the screen's arguments as a Function2 over Composer and flags. On each invoke it renders
 * NetworkStatusScreen through withComposer with those arguments.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.Composer
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionTarget

private class NetworkStatusScreenContent(
    private val app: AppState,
    private val onBack: () -> Unit,
    private val onSelect: (ConnectionTarget) -> Unit,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        withComposer(composer) { NetworkStatusScreen(app, onBack, onSelect) }
    }
}
