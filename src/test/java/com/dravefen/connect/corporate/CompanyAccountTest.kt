/*
 * Tests a company account that signs in through Telegram confirmation, then how its policy shapes
 * connecting: DNS and routing in the engine config, refused reserve and personal servers, a kept
 * Sollalia port, the work window closing the tunnel, and a sealed stored policy used only while
 * fresh. open() recreates the activity and its AppState as an app restart would, and signIn,
 * connect and tapConnectExpecting build on it. The server handle auth comes from Stand.
 */
package com.dravefen.connect.corporate

import androidx.lifecycle.ViewModelProvider
import com.dravefen.connect.MainActivity
import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AuthStage
import com.dravefen.connect.model.ConnectMode
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.model.CorporateAccess
import com.dravefen.connect.model.SessionStore
import com.dravefen.connect.modes.Stand
import com.dravefen.connect.vpn.DraveFenService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import renreNo.RenreNo

/** J12: carol (stubs/test/auth-accounts.json) is an ACME company account with a policy. */
@RunWith(RobolectricTestRunner::class)
class CompanyAccountTest : Stand() {
    private val carol = "carol@acme.example"
    /**
     * Nullable so that the first open has no earlier activity to destroy.
     */
    private var ctl: ActivityController<MainActivity>? = null
    private lateinit var a: MainActivity
    private lateinit var app: AppState

    /** Starts MainActivity, destroying the previous one (an app restart as far as AppState goes). */
    private fun open() {
        ctl?.pause()?.stop()?.destroy()
        ctl = Host.launch()
        a = ctl!!.get()
        app = ViewModelProvider(a)[AppState::class.java]
        Host.pump(300)
    }

    private fun signIn() {
        open()
        Host.tap(a, "Войти через Telegram")
        // Confirmation fails until the app has started its login, so it is retried until the
        // server accepts it.
        assertTrue(Host.await { runCatching { auth.confirmTelegram("carol") }.isSuccess })
        assertTrue(Host.await { app.authStage is AuthStage.LoggedIn })
        Host.pump(300)
    }

    private fun connect() {
        Host.tap(a, "Подключить")
        val ok = Host.await { app.connectionState is ConnectionState.Connected }
        // On failure the message shows the state, both errors and the screen.
        assertTrue("${app.connectionState} ${app.connectionError} ${com.dravefen.connect.vpn.VpnController.lastError}\n${Host.screen(a)}", ok)
    }

    private fun tapConnectExpecting(error: String) {
        Host.tap(a, "Подключить")
        // Checks only a prefix, because the message can go on after the checked text.
        assertTrue(app.connectionError ?: "", Host.await { app.connectionError?.startsWith(error) == true })
        assertTrue(app.connectionState is ConnectionState.Disconnected)
        Host.pump(300)
    }

    @Test fun companyAccountConnectsWithItsPolicy() {
        signIn()
        // A direct route saved beforehand must not reach the config of a company account.
        app.saveDirectRoutes(listOf("direct.example"))
        connect()
        val policy = app.corporate!!.policy!!
        val config = JSONObject(RenreNo.runningConfig()!!)
        val dns = config.getJSONObject("dns")
        // The policy's DoH URL must be the first DNS server, and its host must be pinned to the
        // policy IP in the hosts map.
        assertEquals(policy.dohUrl, dns.getJSONArray("servers").getString(0))
        assertEquals(policy.dohIp, dns.getJSONObject("hosts").getJSONArray(policy.dohHost).getString(0))
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        // Summarizes the first three routing rules as their domain or protocol list and the
        // outbound tag each one leads to.
        val summary = (0 until 3).map { rules.getJSONObject(it) }.joinToString("; ") {
            "${it.optJSONArray("domain") ?: it.optJSONArray("protocol")} -> ${it.getString("outboundTag")}"
        }
        // category-unknown is not in geosite.dat: the engine would refuse it, so it is left out.
        assertEquals(
            """["work.acme.example"] -> proxy; ["geosite:category-ads-all","games.example"] -> block; ["bittorrent"] -> block""",
            summary,
        )
        // Company accounts connect without the user's direct routes.
        assertTrue(config.toString(), "direct.example" !in config.toString())
    }

    /**
     * Tapping the reserve channel shows the refusal instead of the switch confirmation, and a
     * personal server is refused without the service starting.
     */
    @Test fun reserveAndPersonalServersAreRefused() {
        signIn()
        Host.tap(a, "Резервный канал")
        assertTrue(Host.has(a, "Резервный канал запрещён правилами компании"))
        assertTrue(!Host.has(a, "Переключиться на резервный канал?"))
        app.connect(ConnectionTarget.Personal("0b0f3c4e-1f6a-4c1d-9a55-3f2a1b0c9d8e", "Мой"))
        assertTrue(Host.await { app.connectionError == "Свои серверы недоступны для этой учётной записи" })
        assertNull(Host.service(DraveFenService::class.java))
    }

    @Test fun sollaliaPortPlaceholderSurvivesThePolicy() {
        // The Sollalia key is set on the account before sign-in so that it arrives with the
        // payload.
        auth.update(carol, "sollalia_key", "carol-key")
        signIn()
        app.updateConnectMode(ConnectMode.SOLLALIA)
        Host.tap(a, "Подключить")
        assertTrue(Host.await { RenreNo.runningConfig()?.contains("\"sollalia\"") == true })
        val config = JSONObject(RenreNo.runningConfig()!!)
        val outbounds = config.getJSONArray("outbounds")
        val sollalia = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.single { it.optString("tag") == "sollalia" }
        val port = sollalia.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).get("port")
        // The port must be a real positive Int in the final config after the policy is applied.
        assertTrue("port $port", port is Int && port > 0)
        assertEquals(app.corporate!!.policy!!.dohUrl, config.getJSONObject("dns").getJSONArray("servers").getString(0))
        // End the channel (its check or its tunnel) before the next test.
        app.toggleConnection()
        assertTrue(Host.await { Host.service(DraveFenService::class.java) == null && RenreNo.runningConfig() == null })
    }

    @Test fun workWindowWarnsThenClosesTheTunnelAndRefusesConnect() {
        signIn()
        connect()
        Host.pump(3_000) // past the connect's channel-switch window
        val access = app.corporate!!
        // Sixteen minutes left gives no warning yet.
        app.applyCorporate(access.copy(sessionUntilMillis = System.currentTimeMillis() + 16 * 60_000))
        assertNull(app.sessionWarning)
        val until = System.currentTimeMillis() + 61_000
        // With 61 s left the warning reads 2 minutes while the profile reads 1 minute, so the two
        // texts round the remaining time differently.
        app.applyCorporate(access.copy(sessionUntilMillis = until))
        Host.pump()
        val warning = "Соединение будет разорвано через 2 мин — заканчивается рабочее окно"
        assertEquals(warning, app.sessionWarning)
        assertTrue(Host.has(a, warning))
        Host.tap(a, "Профиль")
        Host.pump(500)
        assertTrue(Host.screen(a), Host.has(a, "осталось 1 мин"))
        Host.tap(a, "Назад")

        // The window closes (the watch reads the wall clock); the server agrees, so the fresh
        // check at the next connect confirms it.
        val closed = System.currentTimeMillis() - 1_000
        // Closes the window on the server as well, so the fresh check at the next connect refuses
        // instead of reopening it.
        auth.update(carol, "corporate", JSONObject(access.rawJson!!).getJSONObject("corporate").put("session_until_ms", closed))
        app.applyCorporate(access.copy(sessionUntilMillis = closed))
        assertTrue(Host.await { app.connectionState is ConnectionState.Disconnected && Host.service(DraveFenService::class.java) == null })
        assertNull(RenreNo.runningConfig())
        assertEquals("Доступ на сегодня закончен — заканчивается рабочее окно", app.sessionWarning)
        assertTrue(app.getWorkWindowText(), app.getWorkWindowText().endsWith("· закончилось"))
        tapConnectExpecting("Рабочее окно компании закрылось сегодня в ")
        assertTrue(Host.await { Host.service(DraveFenService::class.java) == null })
    }

    /**
     * The policy is stored sealed, read back equal, and used only while the stored copy is fresh.
     */
    @Test fun storedPolicyIsSealedReadBackAndTrustedWhenFreshOnly() {
        signIn()
        val first = app.corporate!!
        // rawJson parses back to an equal CorporateAccess, which is what the stored copy is
        // rebuilt from.
        assertEquals(first, CorporateAccess.parse(JSONObject(first.rawJson!!)))
        val prefs = SessionStore.prefs
        val sealed = prefs.getString("session.corporateSealed", null)!!
        assertTrue("the policy is stored sealed", "work.acme.example" !in prefs.all.values.joinToString())
        System.setProperty("gfi.authBaseUrl", "http://127.0.0.1:1") // the server can't be reached

        // commit writes synchronously, so the next open reads the damaged value, and opening the
        // policy then fails with a prompt to sign in again.
        prefs.edit().putString("session.corporateSealed", "AAAA").commit()
        open()
        tapConnectExpecting("Не удалось прочитать правила учётной записи. Войдите заново.")

        val eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000
        // An eight-day-old save is still restored for display, but connecting needs a fresh fetch
        // from the server, which fails while the server cannot be reached.
        prefs.edit().putString("session.corporateSealed", sealed).putLong("session.corporateSavedAt", eightDaysAgo).commit()
        open()
        assertEquals(first, app.corporate)
        assertTrue(app.corporateFromStorage)
        tapConnectExpecting("Не удалось получить правила компании. Подключитесь к интернету и попробуйте снова")
        assertTrue(Host.await { Host.service(DraveFenService::class.java) == null })

        // With the server reachable again, the same stored session connects.
        System.setProperty("gfi.authBaseUrl", auth.baseUrl())
        connect()
    }
}
