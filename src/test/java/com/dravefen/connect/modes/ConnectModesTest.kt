/*
 * Drives the choice of connect mode through the screen and checks which channel comes up. Each
 * test edits the account data on the auth server before calling signIn, so that the login fetches
 * the changed configuration. It then taps the mode and connect buttons and awaits the AppState
 * that signIn returns. The live Xray configuration is read back from RenreNo, and Sollalia's
 * running flag is read to see whether the Sollalia path is in use.
 */
package com.dravefen.connect.modes

import com.dravefen.connect.host.Host
import com.dravefen.connect.model.ConnectMode
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.model.SessionStore
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import renreNo.RenreNo
import sollalia.Sollalia

@RunWith(RobolectricTestRunner::class)
class ConnectModesTest : Stand() {
    /**
     * This is the exact error the app reports when the main channel's config has no outbounds.
     * withoutKeyThereIsNoSollalia expects it unchanged.
     */
    private val broken = "runXrayFromJson failed: no outbounds"

    /** Alice's main channel gets a config without outbounds, which Xray refuses to start. */
    private fun breakMainChannel() =
        auth.update("alice@example.com", "xray_configs", JSONArray().put(JSONObject().put("remarks", "GFI AI Network")))

    /**
     * Reads the port of the first server of the first outbound in the running config. The !! fails
     * the test when no config is running.
     */
    private fun sollaliaPort() = JSONObject(RenreNo.runningConfig()!!).getJSONArray("outbounds").getJSONObject(0)
        .getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port")

    @Test
    fun modeButtonsPickTheChannel() {
        val (activity, app) = signIn("alice")
        // Tapping a mode button writes the mode to the prefs at once, before any connect.
        Host.tap(activity, "Sollalia")
        assertEquals("sollalia", SessionStore.prefs.getString("settings.connectMode", null))
        Host.tap(activity, "Подключить")
        // The channel's check passes through Sollalia's listener, then the channel comes up.
        assertTrue(app.connectionError, Host.await(40_000) { app.connectionState is ConnectionState.Connected })
        assertTrue(RenreNo.runningConfig()!!.contains("\"sollalia\""))
        assertTrue(Sollalia.isRunning())
        assertEquals(ConnectMode.SOLLALIA, app.activeMode)
        // Opening a socket throws when nothing listens on that port, so this proves the listener
        // from the running config is up.
        Socket("127.0.0.1", sollaliaPort()).close()
        Host.tap(activity, "Отключить")
        // Both must hold: the state is Disconnected and the Sollalia listener is stopped.
        assertTrue(Host.await { app.connectionState is ConnectionState.Disconnected && !Sollalia.isRunning() })

        Host.tap(activity, "Основной")
        assertEquals("main", SessionStore.prefs.getString("settings.connectMode", null))
        Host.tap(activity, "Подключить")
        assertTrue(Host.await { app.connectionState is ConnectionState.Connected })
        assertEquals(ConnectMode.MAIN, app.activeMode)
        // After switching back to main, no trace of Sollalia may remain in the config or in the
        // running listener.
        assertFalse(RenreNo.runningConfig()!!.contains("sollalia") || Sollalia.isRunning())
    }

    @Test
    fun autoFallsBackToSollalia() {
        // The account is broken before signIn, so the app receives the broken config at login.
        breakMainChannel()
        val (activity, app) = signIn("alice")
        // A fresh session starts in AUTO.
        assertEquals(ConnectMode.AUTO, app.connectMode)
        Host.tap(activity, "Подключить")
        assertTrue(app.connectionError, Host.await { Sollalia.isRunning() })
        // The fallback is seen while the state is still Connecting, because Sollalia is running
        // before Connected is reached.
        assertTrue(app.autoFellBackToSollalia && app.connectionState is ConnectionState.Connecting)
        assertTrue(app.connectionError, Host.await(40_000) { app.connectionState is ConnectionState.Connected })
        assertEquals(ConnectMode.SOLLALIA, app.activeMode)
    }

    @Test
    fun withoutKeyThereIsNoSollalia() {
        breakMainChannel()
        // Nulling the key leaves the account with no Sollalia.
        auth.update("alice@example.com", "sollalia_key", JSONObject.NULL)
        val (activity, app) = signIn("alice")
        Host.tap(activity, "Подключить")
        assertTrue(Host.await { app.connectionError != null })
        // In AUTO with no key there is no fallback, so the main channel's own error stands.
        assertEquals(broken, app.connectionError)
        assertFalse(app.autoFellBackToSollalia)
        Host.tap(activity, "Sollalia")
        Host.tap(activity, "Подключить")
        // An explicit Sollalia connect fails with a Sollalia-specific message and stays
        // Disconnected.
        assertTrue(Host.await { app.connectionError?.startsWith("Sollalia") == true })
        assertEquals("Sollalia не подключён к этому аккаунту — обратитесь в поддержку", app.connectionError)
        assertTrue(app.connectionState is ConnectionState.Disconnected)
    }

    /** A tap inside the connect's 3 s switch window still ends the connection. */
    @Test
    fun disconnectRightAfterConnectEnds() {
        val (activity, app) = signIn("alice")
        Host.tap(activity, "Подключить")
        assertTrue(Host.await { app.connectionState is ConnectionState.Connected })
        Host.tap(activity, "Отключить")
        // The 5 s bound on the disconnect is longer than the 3 s switch window.
        assertTrue(Host.await(5_000) { app.connectionState is ConnectionState.Disconnected })
    }
}
