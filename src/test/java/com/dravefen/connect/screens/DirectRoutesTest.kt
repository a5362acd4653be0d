/*
 * Checks direct routes from end to end and in parts. It covers a signed-in connection whose saved
 * entries leave the tunnel once applied, the entry parser's kinds and refusals, the split of the
 * default route around excluded networks, and the connect plan's limits. The first test drives the
 * app through Rig, then reads the routes the tun builder shadow last received and the routing
 * rules of the running config. The other tests call TunnelRoutes, DirectRouteResolver and
 * AppStateConnectPlan directly.
 */
package com.dravefen.connect.screens

import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AppStateConnectPlan
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.vpn.DirectRouteEntry.Kind
import com.dravefen.connect.vpn.DirectRouteResolver
import com.dravefen.connect.vpn.TunnelRoutes
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import renreNo.RenreNo
import stubs.shadows.ShadowTunBuilder

/** J11: direct routes. */
@RunWith(RobolectricTestRunner::class)
class DirectRoutesTest {
    /**
     * Number of IPv4 addresses in a network: 2 raised to the count of host bits, held in a Long so
     * that /0 gives 4294967296 without overflow; /8 gives 16777216 and /32 gives 1.
     */
    private fun size(n: TunnelRoutes.Network) = 1L shl (32 - n.prefix)
    /**
     * Parses with the same TunnelRoutes parser the app uses; the !! makes an unparseable string
     * fail the test at once.
     */
    private fun net(s: String) = TunnelRoutes.parseNetwork(s)!!

    @Test fun savedRoutesBypassTheTunnelAfterReconnect() = Rig().use { r ->
        r.signIn("alice")
        r.tap("Подключить")
        r.await { r.app.connectionState is ConnectionState.Connected }
        // Before any direct route is saved, the tunnel takes the whole IPv4 space as one route.
        assertEquals(listOf("0.0.0.0/0"), ShadowTunBuilder.lastRoutes)
        r.tap("Профиль")
        r.tap("Прямые маршруты")
        for (entry in listOf("10.0.0.0/8", "example.com")) {
            Host.type(r.activity, "IP, подсеть или адрес сайта", entry)
            r.tap("Добавить")
        }
        r.tap("Сохранить")
        r.tap("Применить сейчас")
        // Applying reconnects, so the wait lasts until the tunnel is rebuilt with split routes
        // (more than one) and the state is connected again.
        r.await(30_000) { ShadowTunBuilder.lastRoutes.size > 1 && r.app.connectionState is ConnectionState.Connected }
        // example.com is at 203.0.113.10 (stubs/test/hosts); neither it nor 10.0.0.0/8 goes into the tunnel.
        for (bypassed in listOf("10.0.0.0", "10.255.255.255", "203.0.113.10").map { net(it).base }) {
            assertTrue(ShadowTunBuilder.lastRoutes.map(::net).none { bypassed - it.base in 0 until size(it) })
        }
        val rules = JSONObject(RenreNo.runningConfig()!!).getJSONObject("routing").getJSONArray("rules")
        // Rules keep the order the entries were added: the network becomes an ip rule and the
        // plain domain a full: domain rule, both sent to the direct outbound.
        assertEquals("""{"type":"field","ip":["10.0.0.0\/8"],"outboundTag":"direct"}""", rules.getJSONObject(0).toString())
        assertEquals("""{"type":"field","domain":["full:example.com"],"outboundTag":"direct"}""", rules.getJSONObject(1).toString())
    }

    @Test fun parserKindsAndInvalidEntries() {
        // Reduces a parsed entry to its kind and normalized value; parse throws
        // IllegalArgumentException on a refused entry.
        fun parse(s: String) = DirectRouteResolver.parse(s).let { it.kind to it.value }
        assertEquals(Kind.NETWORK to "127.0.0.1", parse(" 127.0.0.1 "))
        assertEquals(Kind.NETWORK to "127.0.0.0/16", parse("127.0.0.1/16"))
        assertEquals(Kind.DOMAIN to "example.com", parse("Example.COM"))
        assertEquals(Kind.DOMAIN_SUFFIX to "*.example.com", parse("*.example.com"))
        // Refused entries include a short or out-of-range address, a missing or over-32 prefix, a
        // single-label name, a wildcard over one label, a space, a label starting with a hyphen,
        // and a URL with a scheme.
        for (bad in listOf("", "127.0.0", "127.0.0.256", "127.0.0.1/33", "127.0.0.1/", "localhost", "*.com", "exa mple.com", "-a.example.com", "https://example.com")) {
            // The entry is the assertion message, so a failure names the entry that was accepted.
            assertThrows(bad, IllegalArgumentException::class.java) { DirectRouteResolver.parse(bad) }
        }
    }

    @Test fun defaultRouteSplitsAroundExcludedNetworks() {
        // An entry that does not parse as a network is ignored, leaving the plain default route.
        assertEquals(listOf(TunnelRoutes.Route("0.0.0.0", 0)), TunnelRoutes.defaultRouteExcluding(listOf("not a network")))
        // Each case gives the excluded networks, the expected route count and the number of
        // addresses left out. One /32 takes 32 routes, halving from /1 to /32, with 1 address left
        // out. A /16 plus a host inside it collapses to the /16: 16 routes, 65536 left out. A
        // duplicated /8 counts once: 8 routes.
        for ((excluded, count, left) in listOf(
            Triple(listOf("127.0.0.1"), 32, 1L),
            Triple(listOf("127.0.0.1/16", "127.0.0.1"), 16, 1L shl 16),
            Triple(listOf("127.0.0.1/8", "127.0.0.1/8"), 8, 1L shl 24),
        )) {
            // Routes come back as an address plus a prefix length; they are reparsed and sorted by
            // base so the checks below can compare neighbours.
            val routes = TunnelRoutes.defaultRouteExcluding(excluded).map { net("${it.address}/${it.prefixLength}") }.sortedBy { it.base }
            assertEquals(excluded.toString(), count, routes.size)
            // Sorted routes do not overlap: each one ends at or before the next begins.
            assertTrue(routes.zipWithNext().all { (a, b) -> a.base + size(a) <= b.base })
            // No route meets an excluded network; two ranges overlap when each starts before the
            // other ends.
            assertTrue(routes.none { r -> excluded.map(::net).any { it.base < r.base + size(r) && r.base < it.base + size(it) } })
            // Together the routes cover all 2^32 addresses except the excluded ones, so no gap is
            // left beyond the exclusions.
            assertEquals((1L shl 32) - left, routes.sumOf(::size))
        }
    }

    @Test fun connectPlanLimits() {
        Host.install(RuntimeEnvironment.getApplication())
        val app = AppState(RuntimeEnvironment.getApplication())
        // Builds and runs a plan for the entries; with reserve true, the plan runs under the
        // reserve rules checked below.
        fun plan(entries: List<String>, reserve: Boolean = false) = AppStateConnectPlan(app, entries, reserve).run()
        // 100 entries is the limit, and identical entries are not merged: all 100 copies stay.
        assertEquals(100, plan(List(100) { "127.0.0.1" }).entries.size)
        assertEquals("Можно сохранить не больше 100 маршрутов",
            assertThrows(IllegalArgumentException::class.java) { plan(List(101) { "127.0.0.1" }) }.message)
        // A suffix entry goes into the plan's first list unresolved, with nothing in the second.
        // In reserve mode the same entry is refused, while a network goes into both lists.
        assertEquals(DirectRouteResolver.Plan(listOf("*.example.com"), emptyList()), plan(listOf("*.example.com")))
        val reserve = assertThrows(IllegalArgumentException::class.java) { plan(listOf("*.example.com"), reserve = true) }
        assertTrue(reserve.message!!.startsWith("В резерве нельзя применить домены с поддоменами"))
        assertEquals(DirectRouteResolver.Plan(listOf("127.0.0.0/16"), listOf("127.0.0.0/16")), plan(listOf("127.0.0.1/16"), reserve = true))
        // A domain that resolves to no IPv4 address fails the whole plan.
        assertEquals("Не удалось проверить IPv4-адреса сайтов",
            assertThrows(IllegalArgumentException::class.java) { plan(listOf("nothing.invalid")) }.message)
        // Stops the coroutines this AppState started, since no activity owns it here.
        app.viewModelScope.cancel()
    }
}
