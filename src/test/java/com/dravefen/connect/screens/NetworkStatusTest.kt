/*
 * Checks the network status screen. It covers the node list with measured latencies, the health
 * line and count, the refresh notice, picking a node, and what a refresh does when the
 * subscription's nodes or status change. Both tests sign in through Rig and open the screen from
 * the main screen. refreshRebuildsTheListAndHealth then rewrites the account on the auth server
 * with serve and taps refresh, so each check sees the list the server now returns.
 */
package com.dravefen.connect.screens

import androidx.lifecycle.viewModelScope
import com.dravefen.connect.host.Host
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.model.SessionStore
import com.dravefen.connect.service.DirectNode
import kotlinx.coroutines.job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8: the network status screen. Nodes A (47111) and B (47112) answer, C (47119) does not. */
@RunWith(RobolectricTestRunner::class)
class NetworkStatusTest {
    /**
     * The row label the app shows for a node on this loopback port, built by DirectNode itself so
     * the test does not repeat its format.
     */
    private fun label(port: Int) = DirectNode("127.0.0.1:$port", "").displayLabel

    @Test fun nodesWithLatencyRefreshAndPickSurvivingRestart() = Rig().use { r ->
        r.signIn("alice")
        r.tap("Выбор сервера и настройки")
        // Two of three nodes answer, so the count reads 2 of 3 and the health line shows the
        // intermittent state.
        r.await { r.has("2 из 3") }
        assertTrue(r.line("Сеть работает с перебоями"))
        val rows = r.screen().lines().filter { it.startsWith("[Узел") }
        // Answering nodes come first with a latency in ms; the silent one ends the list with a
        // dash.
        assertTrue(rows.toString(), rows[0].matches(Regex("\\[${label(47111)} \\d+ мс]")))
        assertTrue(rows.toString(), rows[1].matches(Regex("\\[${label(47112)} \\d+ мс]")))
        assertEquals("[${label(47119)} —]", rows[2])

        r.tap("Обновить")
        r.await { r.has("Статус обновлён") }
        // The refresh notice is still shown after a further 1.9 s and gone after 1.1 s more.
        Host.pump(1_900)
        assertTrue(r.has("Статус обновлён"))
        Host.pump(1_100)
        assertFalse(r.has("Статус обновлён"))

        // Tapping a node connects to it, returns to the main screen and stores its endpoint in the
        // session, so after a restart the target is that node again.
        r.tap(label(47111))
        r.await { r.app.connectionState is ConnectionState.Connected }
        assertTrue(r.has("Выбор сервера и настройки"))
        assertEquals("127.0.0.1:47111", SessionStore.str("session.selectedNodeEndpoint"))
        r.restart()
        r.await { r.has(label(47111)) }
        assertEquals("127.0.0.1:47111", (r.app.target as ConnectionTarget.Node).node.endpoint)
    }

    @Test fun refreshRebuildsTheListAndHealth() = Rig().use { r ->
        r.signIn("alice")
        r.tap("Выбор сервера и настройки")
        r.await { r.has("2 из 3") }
        r.tap(label(47111))
        r.await { r.app.connectionState is ConnectionState.Connected }
        // Snapshot of the coroutines already running, so the wait below can tell when no newer
        // coroutine, such as the screen's measuring pass, is still running.
        val running = r.app.viewModelScope.coroutineContext.job.children.toSet()
        r.tap("Выбор сервера и настройки")
        // Opening the screen measures the old list; that pass ends before the refreshes measure.
        r.await { r.has("Статус сети") && r.app.viewModelScope.coroutineContext.job.children.all { it in running } }
        fun serve(status: String, vararg ports: Int) {
            r.auth.update(ALICE, "subscription_status", status)
            r.auth.update(ALICE, "xray_configs", JSONArray(ports.map {
                JSONObject("""{"remarks":"N$it","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$it}]}}]}""")
            }))
            r.tap("Обновить")
            r.await { !r.app.isRefreshingStatus }
        }
        // The selected node left the subscription; the one left does not answer while connected.
        serve("ACTIVE", 47119)
        // Losing the selected node falls back to the balancer target, clears the saved endpoint
        // and reports the switch as the connection error.
        assertEquals(ConnectionTarget.Balancer, r.app.target)
        assertNull(SessionStore.str("session.selectedNodeEndpoint"))
        assertEquals("Выбранный узел больше не доступен — включён GFI AI Network", r.app.connectionError)
        // While connected no latency is measured, so the single node shows no data and counts as 0
        // of 1.
        assertTrue(r.screen(), r.line("Нет данных") && r.has("0 из 1") && r.has("Задержки измеряются при выключенном подключении"))
        // An inactive subscription is down even with nodes online; unmeasured nodes sort last.
        serve("EXPIRED", 47119, 47110, 47111, 47112)
        assertTrue(r.screen(), r.line("Сеть недоступна") && r.has("3 из 4") && !r.has("Задержки измеряются"))
        // Port 47119 has no listener, so its node sorts last even though it was listed first.
        assertEquals("[${label(47119)} —]", r.screen().lines().last())
        serve("ACTIVE", 47119, 47110, 47111, 47112)
        assertTrue(r.screen(), r.line("Сеть работает"))
        serve("ACTIVE")
        // An empty node list gives 0 of 0, the unavailable line and a hint that nodes arrive with
        // the subscription.
        assertTrue(r.screen(), r.line("Сеть недоступна") && r.has("0 из 0") && r.has("Список узлов придёт вместе с подпиской"))
        // Points the auth URL at port 1 on loopback, so the next refresh cannot reach the server
        // and the error text shows.
        System.setProperty("gfi.authBaseUrl", "http://127.0.0.1:1")
        r.tap("Обновить")
        r.await { r.has("Не получилось обновить статус") }
    }
}
