package com.dravefen.connect.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionTarget

private class NetworkStatusScreenContent(
    private val app: AppState,
    private val onBack: () -> Unit,
    private val onSelect: (ConnectionTarget) -> Unit,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // The low bit is always set before the flags pass through updateChangedFlags, so the
        // restarted NetworkStatusScreen call is never skipped.
        val x = updateChangedFlags(changed or 1)
        withComposer(composer) { NetworkStatusScreen(app, onBack, onSelect) }
    }
}
