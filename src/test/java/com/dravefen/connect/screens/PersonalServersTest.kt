package com.dravefen.connect.screens

import com.dravefen.connect.host.Host
import androidx.lifecycle.viewModelScope
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AppStateConnectPersonalIds
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.model.SessionStore
import com.dravefen.connect.personal.PersonalImporter
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore
import com.dravefen.connect.vpn.DirectRouteResolver
import com.dravefen.connect.vpn.DraveFenService
import kotlinx.coroutines.cancel
import java.io.File
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import renreNo.RenreNo

/** J10: personal servers. */
@RunWith(RobolectricTestRunner::class)
class PersonalServersTest {
    /**
     * Fixed user id, so the running config can be searched for it.
     */
    private val uuid = "11111111-2222-3333-4444-555555555555"
    /**
     * A getter: every use builds a new store over the same application, so each check reads what
     * was saved.
     */
    private val store get() = PersonalProfilesStore(RuntimeEnvironment.getApplication())

    @Test fun importedServerConnects() = Rig().use { r ->
        r.signIn("alice")
        r.tap("Профиль")
        r.tap("Свои серверы")
        // A vless link to a port Rig listens on; the fragment becomes the server's name.
        Host.type(r.activity, "Ссылка на сервер", "vless://$uuid@127.0.0.1:47110?security=none#Home")
        r.tap("Проверить ссылку")
        r.tap("Добавить")
        r.await { r.has("VLESS · 127.0.0.1:47110") }
        // The first tap asks for confirmation (Отмена shows), and the second tap connects.
        r.tap("Подключить")
        r.await { r.has("Отмена") }
        r.tap("Подключить")
        r.await(60_000) { r.app.connectionState is ConnectionState.Connected }
        val ran = RenreNo.runningConfig()!!
        // The running config carries the link's user id and port.
        assertTrue(ran, uuid in ran && "\"port\":47110" in ran)
        // The single saved profile becomes the session's selected personal server, and after a
        // restart the target names it with the link's name.
        val id = store.load().single().id
        assertEquals(id, SessionStore.str("session.selectedPersonal"))
        r.restart()
        r.await { r.app.target == ConnectionTarget.Personal(id, "Home") }
    }

    /** Auto tries the included servers, in a random order, until one carries traffic: a dead one and Home. */
    @Test fun autoMovesPastADeadServer() = Rig().use { r ->
        store.replace(emptyList(), listOf(profile("Dead", true, 47199), profile("Home", true, 47110)))
        r.signIn("alice")
        r.tap("Профиль")
        r.tap("Свои серверы")
        // Connect again (four times at most) until the dead server has been tried first.
        for (attempt in 1..4) {
            r.tap("Подключить свои · Авто")
            r.await { r.has("Отмена") }
            r.tap("Подключить")
            // Records, from the first config seen, whether the dead server was tried first; the
            // order is random, hence up to four attempts.
            var deadFirst: Boolean? = null
            r.await(60_000) {
                if (deadFirst == null) RenreNo.runningConfig()?.let { deadFirst = "\"port\":47199" in it }
                r.app.connectionState is ConnectionState.Connected
            }
            // Whatever order was tried, the connection ends on Home.
            assertTrue(RenreNo.runningConfig()!!.contains("\"port\":47110"))
            if (deadFirst == true) break
            // The dead server was not tried first, so the test disconnects and tries again.
            r.app.toggleConnection()
            r.await { r.app.connectionState is ConnectionState.Disconnected }
        }
        // The target stays on automatic mode rather than on the server that answered.
        assertEquals(ConnectionTarget.PersonalAuto, r.app.target)
    }

    /** Импорт из файла: the picker (answered by the host) hands over a list of links, or another file. */
    @Test fun fileImportAddsEveryLinkAndRefusesAnotherFile() = Rig().use { r ->
        r.signIn("alice")
        r.tap("Профиль")
        r.tap("Свои серверы")
        r.tap("Импорт из файла")
        // A JSON accounts file is not a server list, so it is refused with an error.
        Host.pick(r.activity, File("stubs/test/auth-accounts.json"))
        r.await { r.has("Не удалось прочитать файл профилей") }
        r.tap("Импорт из файла")
        Host.pick(r.activity, File("stubs/test/personal-servers.txt"))
        // After confirming, both servers from the link file are stored, Home then Office.
        r.await { r.has("Office") }
        r.tap("Добавить")
        r.await { store.load().map { it.name } == listOf("Home", "Office") }
    }

    @Test fun importerReadsEachLinkFormAndRefusesABadList() {
        // The vmess link body is base64 JSON; the check below makes sure it contains + or /, so
        // the standard alphabet is exercised.
        val vmess = Base64.getEncoder().encodeToString(
            """{"add":"127.0.0.1","port":"8443","id":"$uuid","net":"ws","path":"/v","ps":"Работа"}""".toByteArray())
        assertTrue(vmess, '+' in vmess || '/' in vmess) // the standard alphabet, as share links carry it
        // Comment lines, blank lines and surrounding spaces are skipped. Each name comes from the
        // URL-decoded fragment, from the vmess ps field, or from host:port when neither gives one.
        val list = PersonalImporter.parseText(
            "# mine\n\n  vless://$uuid@127.0.0.1:443?type=grpc&serviceName=g&security=reality&sni=a.example&pbk=K#My%20Home  \n" +
                "vmess://$vmess\ntrojan://secret@127.0.0.1:8443")
        assertEquals(listOf("My Home", "Работа", "127.0.0.1:8443"), list.map { it.name })
        assertEquals(listOf("vless", "vmess", "trojan"), list.map { it.protocol })
        assertEquals(listOf(443, 8443, 8443), list.map { it.port })
        val (l, m, t) = list.map { JSONObject(it.outboundJson) }
        assertEquals(uuid, l.getJSONObject("settings").getString("id"))
        // Query parameters map onto stream settings: grpc with serviceName, and reality with pbk
        // as publicKey. The vmess ws path goes to wsSettings, and trojan gets tls security without
        // any security parameter.
        assertEquals("g", l.getJSONObject("streamSettings").getJSONObject("grpcSettings").getString("serviceName"))
        assertEquals("K", l.getJSONObject("streamSettings").getJSONObject("realitySettings").getString("publicKey"))
        assertEquals("/v", m.getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"))
        assertEquals("secret", t.getJSONObject("settings").getString("password"))
        assertEquals("tls", t.getJSONObject("streamSettings").getString("security"))
        // One bad line rejects the whole list, and a vless link without a port is refused.
        assertThrows(IllegalArgumentException::class.java) { PersonalImporter.parseText("trojan://secret@127.0.0.1:8443\nhttps://example.com") }
        assertThrows(IllegalArgumentException::class.java) { PersonalImporter.parseText("vless://$uuid@127.0.0.1") }
    }

    @Test fun storeRefusesToReplaceAStaleList() {
        // Two distinct profiles on the same port.
        val (a, b) = listOf("A", "B").map { profile(it, true, 1) }
        store.replace(emptyList(), listOf(a))
        // replace takes, as its first argument, the list the caller last saw. Passing an empty
        // list while the store holds a throws and keeps a.
        val e = assertThrows(IllegalStateException::class.java) { store.replace(emptyList(), listOf(b)) }
        assertEquals("Список серверов изменился — откройте экран заново", e.message)
        assertEquals(listOf(a), store.load())
    }

    @Test fun autoTakesTheIncludedProfilesAndOneServerOnlyItself() {
        Host.install(RuntimeEnvironment.getApplication())
        val (a, b, off) = listOf(profile("A", true, 1), profile("B", true, 2), profile("OFF", false, 3))
        store.replace(emptyList(), listOf(a, b, off))
        val app = AppState(RuntimeEnvironment.getApplication())
        val plan = DirectRouteResolver.Plan(emptyList(), emptyList())
        // Auto takes only the profiles whose include flag is true. A single chosen profile is
        // taken even when excluded, and an unknown id is refused.
        assertEquals(setOf(a.id, b.id), AppStateConnectPersonalIds(app, ConnectionTarget.PersonalAuto, plan).ids().toSet())
        assertEquals(listOf(off.id), AppStateConnectPersonalIds(app, ConnectionTarget.Personal(off.id, off.name), plan).ids())
        assertThrows(IllegalArgumentException::class.java) { AppStateConnectPersonalIds(app, ConnectionTarget.Personal(UUID.randomUUID().toString(), "x"), plan).ids() }
        // Stops the coroutines this AppState started, since no activity owns it here.
        app.viewModelScope.cancel()
    }

    @Test fun companyAccountIsRefused() = Rig().use { r ->
        val p = profile("A", true, 1)
        store.replace(emptyList(), listOf(p))
        r.signIn("carol")
        r.tap("Профиль")
        // This account's profile shows a company name and an unlimited work window.
        r.await { r.has("ACME") }
        assertTrue(r.has("без ограничений"))
        r.tap("Свои серверы")
        r.await { r.has("Свои серверы недоступны для этой учётной записи") }
        // Connecting directly through AppState is refused too: the error is set, the state stays
        // disconnected and no VPN service starts.
        r.app.connect(ConnectionTarget.Personal(p.id, p.name))
        r.await { r.app.connectionError == "Свои серверы недоступны для этой учётной записи" }
        assertEquals(ConnectionState.Disconnected, r.app.connectionState)
        assertNull(Host.service(DraveFenService::class.java))
    }

    private fun profile(name: String, auto: Boolean, port: Int) = PersonalProfile(
        UUID.randomUUID().toString(), name, "vless", "127.0.0.1", port,
        """{"protocol":"vless","mark":"$name","settings":{"vnext":[{"address":"127.0.0.1","port":$port,"users":[{"id":"$uuid"}]}]}}""", auto)
}
