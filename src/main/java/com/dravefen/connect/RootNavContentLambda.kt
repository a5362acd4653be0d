package com.dravefen.connect

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import com.dravefen.connect.model.AppState

class RootNavContentLambda(
    private val app: AppState,
    private val changed: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Bit 0 of changed is set before the flags are derived. classIds 0 and 1 both render
        // RootNav, and any other value renders AuthScreen.
        val changedFlags = Updater.updateChangedFlags(changed or 1)
        when (classId) {
            0, 1 -> RootNav(app, p1, changedFlags)
            else -> AuthScreen(app, p1, changedFlags)
        }
    }
}
