/*
 * Before each test, starts a fresh auth server, points the app at it through a system property,
 * and installs Host on the Robolectric application. After each test, ends the activities and
 * services before closing the loopback hosts and the auth server. signIn takes the app through the
 * Telegram login to the connect screen.
 */
package com.dravefen.connect.modes

import androidx.lifecycle.ViewModelProvider
import com.dravefen.connect.MainActivity
import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AuthStage
import java.nio.file.Paths
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.AuthServer
import stubs.Loopback

/** The auth stand-in, the reserve's peers, and a signed-in app on its screen. */
abstract class Stand {
    lateinit var auth: AuthServer
    /**
     * JUnit builds one instance per test, so each test gets its own Loopback, which is closed in
     * down().
     */
    val hosts = Loopback()

    @Before fun up() {
        auth = AuthServer(Paths.get("stubs/test/auth-accounts.json"))
        System.setProperty("gfi.authBaseUrl", auth.baseUrl())
        Host.install(RuntimeEnvironment.getApplication())
    }

    @After fun down() {
        // Activities and services end first, so no live AppState carries on against the next
        // test's server.
        Host.reset()
        hosts.close()
        auth.close()
        System.clearProperty("gfi.authBaseUrl")
    }

    fun signIn(user: String): Pair<MainActivity, AppState> {
        val activity = Host.launch().get()
        Host.pump(500)
        Host.tap(activity, "Войти через Telegram")
        // confirmTelegram fails until the app has asked for the login. runCatching turns those
        // failures into retries while await keeps pumping.
        Host.await { runCatching { auth.confirmTelegram(user) }.isSuccess }
        // The provider returns the AppState instance that the activity already holds.
        val app = ViewModelProvider(activity)[AppState::class.java]
        // Signed in is not enough: the Connect button must also be on screen.
        Host.await { app.authStage == AuthStage.LoggedIn && Host.has(activity, "Подключить") }
        return activity to app
    }

}
