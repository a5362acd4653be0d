package com.dravefen.connect

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AuthStage
import com.dravefen.connect.ui.screens.AuthScreen
import com.dravefen.connect.ui.theme.LocalGfiPalette

/**
 * The app's root: the sign-in screen until the session is LoggedIn, then the nav graph of
 * RootNavGraphLambda ("connect", "profile", "network"). The VPN consent launcher and the login-URL
 * opener live here, above both states.
 */
@Composable
fun RootNav(appState: AppState) {
    val app = appState
    val context = LocalContext.current
    @Suppress("UNCHECKED_CAST")
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        RootNavConsentLambda(context, 0) as (ActivityResult) -> Unit,
    )
    // Every consent Intent the VPN controller asks for is launched through the launcher.
    LaunchedEffect(Unit) { rootNavPermissionLoop(launcher) }
    LaunchedEffect(app.pendingLoginURL) {
        if (app.pendingLoginURL != null) rootNavOpenLogin(app, context)
    }
    Surface(Modifier.fillMaxSize(), color = LocalGfiPalette.current.paper) {
        if (app.authStage != AuthStage.LoggedIn) {
            AuthScreen(app)
        } else {
            val nav = rememberNavController()
            @Suppress("UNCHECKED_CAST")
            NavHost(nav, startDestination = "connect", builder = RootNavGraphLambda(app, nav, 0) as NavGraphBuilder.() -> Unit)
        }
    }
}
