/*
 * Runs connect jobs end to end through MainActivity and DraveFenService. signedIn points both base
 * URLs at an unreachable port, clears VpnController's remembered launches, and signs in from the
 * first account of the accounts file through handleAuthResult. closeApp resets Host and waits up
 * to 5 s for both engines to report no running config, so each test starts with none. The tests
 * read the results from AppState, the screen, the routes recorded by ShadowTunBuilder and
 * RenreNo.runningConfig.
 */
package com.dravefen.connect.connection

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.dravefen.connect.MainActivity
import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectMode
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.service.AuthApi
import com.dravefen.connect.vpn.DraveFenService
import com.dravefen.connect.vpn.HevTunnel
import com.dravefen.connect.vpn.VpnController
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import renreNo.RenreNo
import stubs.Loopback
import stubs.shadows.ShadowHevTunnel
import stubs.shadows.ShadowTunBuilder

/** MainActivity with alice (subscription, Sollalia key) signed in from her account payload. */
internal fun signedIn(consent: Boolean = true): Pair<MainActivity, AppState> {
    // Port 1 on loopback refuses connections, so any refresh the app starts fails instead of
    // overwriting the payload given below.
    System.setProperty("gfi.authBaseUrl", "http://127.0.0.1:1")
    System.setProperty("gfi.updateBaseUrl", "http://127.0.0.1:1")
    Host.install(RuntimeEnvironment.getApplication(), vpnConsent = consent)
    // A new process: VpnController remembers no earlier launch.
    for (field in listOf("lastStartedSollalia", "lastDirectNetworks", "lastStartedPersonal")) {
        // The fields are static, hence the null receiver; isAccessible opens them to reflection.
        VpnController::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    val activity = launchApp()
    val app = ViewModelProvider(activity)[AppState::class.java]
    // Index 0 is the account with a subscription and a Sollalia key; parseAuthPayload must return
    // a result, or !! fails here.
    val alice = JSONObject(File("stubs/test/auth-accounts.json").readText()).getJSONArray("accounts").getJSONObject(0)
    app.handleAuthResult(AuthApi.parseAuthPayload(alice)!!)
    Host.pump(500)
    return activity to app
}

internal fun launchApp(): MainActivity = Host.launch().get()

/** Ends the activities and the services, and waits for the engines to stop. */
internal fun closeApp() {
    Host.reset()
    // A deadline 5 s ahead in real time; the loop polls every 10 ms and gives up at the deadline
    // without failing.
    val end = System.nanoTime() + 5_000_000_000
    while ((RenreNo.runningConfig() != null || ShadowHevTunnel.runningConfig() != null) && System.nanoTime() < end) Thread.sleep(10)
}

@RunWith(RobolectricTestRunner::class)
class ConnectJobsTest {
    @After fun tearDown() = closeApp()

    private fun connected(app: AppState) = Host.await { app.connectionState is ConnectionState.Connected }

    /**
     * Records every progress broadcast to check both stage texts in order, ending with a null that
     * clears the progress.
     */
    @Test fun globeConnectsTheSubscriptionsNetworkAndASecondTapDisconnects() {
        val (activity, app) = signedIn()
        val progress = mutableListOf<String?>()
        activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { progress += i.getStringExtra("progress") }
        }, IntentFilter("com.dravefen.connect.TUNNEL_PROGRESS"), Context.RECEIVER_NOT_EXPORTED)
        Host.tap(activity, "Подключить")
        assertTrue(Host.screen(activity), Host.await { Host.has(activity, "Подключение…") })
        assertTrue(Host.screen(activity), Host.await { Host.has(activity, "Подключено") && Host.has(activity, "Отключить") })
        assertTrue(Host.has(activity, "GFI AI Network"))
        assertEquals(listOf("Запускаю защищённое соединение", "Настраиваю сетевое подключение", null), progress)
        assertNull(app.connectionProgress)
        assertEquals(listOf("0.0.0.0/0"), ShadowTunBuilder.lastRoutes)
        val engine = JSONObject(RenreNo.runningConfig()!!)
        assertEquals("GFI AI Network", engine.getString("remarks"))
        assertEquals(10808, engine.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
        Host.pump(3_000) // past the connect's 3 s switch window (a tap inside it: next test)
        Host.tap(activity, "Отключить")
        // Disconnecting stops the service as well as the engine.
        assertTrue(Host.await { Host.has(activity, "Отключено") && Host.service(DraveFenService::class.java) == null })
        assertNull(RenreNo.runningConfig())
    }

    /** A tap inside the connect's 3 s switch window (it once left "Подключение…" for good). */
    @Test fun aTapWhileConnectingCancelsTheConnect() {
        val (activity, app) = signedIn()
        Host.tap(activity, "Подключить")
        assertTrue(Host.await { Host.has(activity, "Подключение…") })
        Host.tap(activity, "Отключить")
        assertTrue(Host.await { Host.service(DraveFenService::class.java) == null && Host.has(activity, "Отключено") })
    }

    @Test fun aRefusedConsentShowsItsMessage() {
        // The installed host refuses VPN consent, so the system's consent activity is started for
        // a result, which the test answers as cancelled.
        val (activity, app) = signedIn(consent = false)
        app.updateConnectMode(ConnectMode.MAIN) // in AUTO the refusal is followed by Sollalia's own ask
        Host.tap(activity, "Подключить")
        val screen = shadowOf(activity)
        assertTrue(Host.await { screen.peekNextStartedActivityForResult() != null })
        screen.receiveResult(screen.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        Host.pump(500)
        // No second consent request follows in MAIN mode; the connect simply ends Disconnected
        // with the message.
        assertNull(screen.nextStartedActivityForResult)
        assertTrue(app.connectionState is ConnectionState.Disconnected)
        assertTrue(Host.has(activity, "Подключение отменено — приложению не выдано разрешение системы"))
    }

    @Test fun aFailingStartShowsTheServicesError() {
        val (activity, app) = signedIn()
        app.updateConnectMode(ConnectMode.MAIN)
        // Binding the engine's inbound port first, with a backlog of 1, makes the engine start
        // fail; use closes the socket after the tap.
        ServerSocket(10808, 1, InetAddress.getByName("127.0.0.1")).use { // the engine's inbound port is taken
            Host.tap(activity, "Подключить")
            assertTrue(Host.await { app.connectionState is ConnectionState.Disconnected && app.connectionError != null })
        }
        val error = VpnController.lastError!!
        assertTrue(error, error.startsWith("runXrayFromJson failed"))
        assertTrue(Host.await { Host.has(activity, error) })
        // Five more seconds pass without a reconnect after a start that failed.
        Host.pump(5_000)
        assertTrue(app.connectionState is ConnectionState.Disconnected)
    }

    @Test fun anUnexpectedDropReconnects() {
        val (activity, app) = signedIn()
        Host.tap(activity, "Подключить")
        assertTrue(connected(app))
        Host.pump(3_000)
        val first = Host.service(DraveFenService::class.java)
        repeat(4) { // hev-socks5-tunnel's loop ends four times: the service gives the bridge up
            assertTrue(Host.await { ShadowHevTunnel.runningConfig() != null })
            HevTunnel.nativeQuit()
            // Waits for each loop to end without asserting it, so the next iteration waits for the
            // restarted bridge.
            Host.await { ShadowHevTunnel.runningConfig() == null }
        }
        assertTrue(Host.await(5_000) { Host.has(activity, "Туннель неожиданно остановился") })
        // The reconnect runs in a new service instance, which is why the identity check against
        // the first one is needed.
        assertTrue(Host.await { connected(app) && Host.service(DraveFenService::class.java).let { it != null && it !== first } })
    }

    /** AUTO with a Sollalia key: the timeout's own stop must not start the fallback. */
    @Test fun aConnectThatNeverCompletesEndsAfter90sWithItsMessage() {
        // Without an answer to consent, the connect stays Connecting until its 90 s limit.
        val (activity, app) = signedIn(consent = false) // the consent is never answered
        Host.tap(activity, "Подключить")
        assertTrue(Host.await { app.connectionState is ConnectionState.Connecting })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
        assertTrue(app.connectionState is ConnectionState.Connecting)
        // The 2 s pump passes the 90 s limit; the further 5 s confirm that no fallback started
        // after the timeout's own stop.
        Host.pump(2_000)
        Host.pump(5_000)
        assertTrue(app.connectionState is ConnectionState.Disconnected)
        assertTrue(Host.has(activity, "Подключение не удалось — попробуйте ещё раз или включите резерв"))
    }

    /**
     * A second activity over the running service must reuse it, not start another.
     */
    @Test fun appStartAdoptsTheRunningService() {
        val (activity, app) = signedIn()
        Host.tap(activity, "Подключить")
        assertTrue(connected(app))
        val service = Host.service(DraveFenService::class.java)
        val restarted = launchApp()
        val adopted = ViewModelProvider(restarted)[AppState::class.java]
        // The new AppState reports Connecting until the service answers its QUERY, and only then
        // reports Connected.
        assertTrue(adopted.connectionState is ConnectionState.Connecting) // until the QUERY is answered
        assertTrue(connected(adopted))
        assertTrue(Host.screen(restarted), Host.await { Host.has(restarted, "Подключено") })
        assertTrue(Host.service(DraveFenService::class.java) === service && RenreNo.runningConfig() != null)
    }
}
