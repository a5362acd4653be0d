/*
 * Builds the app's navigation graph and handles node selection. With classId 0 it registers the
 * "connect", "profile" and "network" routes, each drawn by a RootNavScreenLambda whose classId
 * picks the screen; any other classId takes a chosen node, connects to it and returns.
 */
package com.dravefen.connect

import com.dravefen.connect.ui.screens.ComposableLambdaImpl
import com.dravefen.connect.ui.screens.route
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.service.DirectNode

class RootNavGraphLambda(
    private val app: AppState,
    private val nav: NavHostController,
    private val classId: Int,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val builder = p1 as NavGraphBuilder
                val app = app
                val nav = nav
                // All three routes share this app and nav, so every screen changes one AppState
                // and one back stack.
                builder.composable("connect", content = ComposableLambdaImpl(-2250096, RootNavScreenLambda(app, nav, 0), true).route)
                builder.composable("profile", content = ComposableLambdaImpl(634259961, RootNavScreenLambda(app, nav, 1), true).route)
                builder.composable("network", content = ComposableLambdaImpl(341874136, RootNavScreenLambda(app, nav, 2), true).route)
            }
            else -> {
                // Connects to the chosen node and returns to the connect screen.
                val node = (p1 as ConnectionTarget.Node).node
                app.connect(ConnectionTarget.Node(node))
                // With inclusive = false, only the entries above "connect" are popped, which
                // leaves it on top.
                nav.popBackStack("connect", inclusive = false)
            }
        }
    }
}
