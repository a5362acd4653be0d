/*
 * Chooses what a host composition renders, either the root navigation graph or the authentication
 * screen, using the classId fixed at construction.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.dravefen.connect

import androidx.compose.runtime.ComposerImpl
import com.dravefen.connect.model.AppState
import com.dravefen.connect.ui.screens.AuthScreen
import com.dravefen.connect.ui.screens.withComposer

class RootNavContentLambda(
    private val app: AppState,
    private val changed: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, flags: Int) {
        // classIds 0 and 1 both render RootNav, and any other value renders AuthScreen.
        when (classId) {
            // RootNav receives the same AppState as AuthScreen would, so both paths read and
            // change one shared state.
            0, 1 -> withComposer(composer) { RootNav(app) }
            else -> withComposer(composer) { AuthScreen(app) }
        }
    }
}
