/*
 * Renders the screen for one navigation route, chosen by classId: 0 gives the connect screen, 1
 * the profile screen, and any other value the network status screen. Each screen gets the shared
 * AppState and callbacks that drive the NavHostController.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.dravefen.connect

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.ComposerImpl
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dravefen.connect.model.AppState
import com.dravefen.connect.ui.screens.ConnectScreen
import com.dravefen.connect.ui.screens.NetworkStatusScreen
import com.dravefen.connect.ui.screens.ProfileScreen
import com.dravefen.connect.ui.screens.withComposer

class RootNavScreenLambda(
    private val app: AppState,
    private val nav: NavHostController,
    private val classId: Int,
) : Function4<AnimatedContentScope, NavBackStackEntry, ComposerImpl, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: ComposerImpl,
        flags: Int,
    ) {
        when (classId) {
            0 -> {
                // The properties are copied into locals so that the callbacks capture the
                // controller and state directly rather than this lambda instance.
                val nav = nav
                val app = app
                withComposer(composer) {
                    ConnectScreen(
                        app = app,
                        onOpenNetworkStatus = { nav.navigate("network") },
                        onOpenProfile = { nav.navigate("profile") },
                    )
                }
            }
            1 -> {
                val nav = nav
                val app = app
                withComposer(composer) {
                    ProfileScreen(
                        app = app,
                        onBack = { nav.popBackStack() },
                    )
                }
            }
            else -> {
                val nav = nav
                val app = app
                withComposer(composer) {
                    NetworkStatusScreen(
                        app = app,
                        onBack = { nav.popBackStack() },
                        onSelectNode = RootNavGraphLambda(app, nav, 1),
                    )
                }
            }
        }
    }
}
