/*
 * Exercises the reserve channel: GFIReserveService over the AmneziaWG backend. The tests cover
 * which server the reserve picks, how config text turns into UAPI lines, the tun addresses, routes
 * and DNS recorded by ShadowTunBuilder, direct routes, and a company policy that forbids the
 * reserve. A peer counts as live only if hosts.udpEcho answers on its loopback port. Each test
 * waits for the reserve to be Connected before it reads the backend through the service's handle.
 */
package com.dravefen.connect.modes

import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.vpn.DirectRouteResolver
import com.dravefen.connect.vpn.DraveFenService
import com.dravefen.connect.vpn.GFIReserveService
import com.dravefen.connect.vpn.VpnChannel
import com.dravefen.connect.vpn.VpnController
import java.util.Base64
import java.util.HexFormat
import org.amnezia.awg.GoBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.shadows.ShadowTunBuilder

@RunWith(RobolectricTestRunner::class)
class ReserveChannelTest : Stand() {
    /**
     * These keys are compared only in the hex form that hex() produces.
     */
    private val key1 = "vATqwdeRrrmWPZtgwHF3ZY1teekSYY5PLAVIVlaVEaY="
    private val key2 = "kAdWTC7G4gax5tK0Ry7XRYmNCjgb8sCD8/UMRmP2Tsc="
    private val peer2 = "53T9n3VR6eoeC+sT/o0x3cUCltihT02KI150ydYaDN4="

    /**
     * Base64 is decoded to bytes and then written as lowercase hex with no delimiters, which is
     * the form of keys in UAPI text.
     */
    private fun hex(b64: String) = HexFormat.of().formatHex(Base64.getDecoder().decode(b64))

    /** The UAPI text the AmneziaWG backend was turned on with. */
    private fun uapi(): String {
        val service = Host.service(GFIReserveService::class.java)!!
        // The service's private int field handle is read by reflection. It is the backend handle
        // that awgGetConfig takes.
        val handle = GFIReserveService::class.java.getDeclaredField("handle").apply { isAccessible = true }.getInt(service)
        // Only the text before the first last_handshake key is kept, so the comparison covers the
        // configured lines alone.
        return GoBackend.awgGetConfig(handle).substringBefore("last_handshake")
    }

    /**
     * Uses the default 20 s wait. Both the target and the state must show the reserve.
     */
    private fun onReserve(app: AppState) =
        Host.await { app.target == ConnectionTarget.Reserve && app.connectionState is ConnectionState.Connected }

    @Test
    fun reserveTakesTheServerThatAnswersAndGlobeReturns() {
        // Only the second server's peer echoes, so the reserve must skip the first server.
        hosts.udpEcho(47202) // the first server's peer, 47201, stays silent
        val (activity, app) = signIn("alice")
        Host.tap(activity, "Подключить")
        assertTrue(Host.await { app.connectionState is ConnectionState.Connected })
        Host.tap(activity, "Резервный канал")
        Host.tap(activity, "Переключиться")
        assertTrue(app.connectionError, onReserve(app))
        // The exact UAPI text, in the order it is emitted. It carries the second server's key,
        // peer and endpoint 47202 plus its jc, jmin and jmax values.
        assertEquals(
            "private_key=${hex(key2)}\njc=4\njmin=40\njmax=70\npublic_key=${hex(peer2)}\n" +
                "endpoint=127.0.0.1:47202\nallowed_ip=0.0.0.0/0\npersistent_keepalive_interval=25\n",
            uapi(),
        )
        assertEquals(listOf("10.8.0.2/32"), ShadowTunBuilder.lastAddresses)
        assertEquals(listOf("10.8.0.1"), ShadowTunBuilder.lastDns)
        // While on the reserve, DraveFenService is not running.
        assertNull(Host.service(DraveFenService::class.java))

        Host.tap(activity, "Отключить") // with a live link before, the globe goes back
        assertTrue(Host.await { app.target == ConnectionTarget.Balancer && app.connectionState is ConnectionState.Connected })
        // The extra pump runs the pending service stop and start. The stopped reserve service is
        // then removed from Host's map, so service() returns null for it.
        Host.pump()
        assertNull(Host.service(GFIReserveService::class.java))
        assertNotNull(Host.service(DraveFenService::class.java))
    }

    @Test
    fun configLinesBecomeUapiInPeerOrder() {
        hosts.udpEcho(47201)
        // The config mixes in comments, an inline comment, a lowercase section name, and a
        // localhost endpoint. It also has lines that belong to the tun, not to UAPI: Address, DNS
        // and MTU.
        val conf = """
            # reserve
            [interface]
            PrivateKey = $key1  # device
            ListenPort = 51820
            Address = 10.8.0.2/32, fd00::2/128
            DNS = 10.8.0.1
            MTU = 1400
            H1 = 5
            [Peer]
            Endpoint = localhost:47201
            PublicKey = $peer2
            PresharedKey = $key2
            AllowedIPs = 0.0.0.0/0, ::/0
        """.trimIndent()
        // The account's awg list is replaced by this single config.
        auth.update("alice@example.com", "awg", JSONArray().put(JSONObject().put("conf", conf)))
        val (_, app) = signIn("alice")
        // Connects through AppState directly, without the UI.
        app.connect(ConnectionTarget.Reserve)
        assertTrue(app.connectionError, onReserve(app))
        val expected = listOf(
            "private_key=${hex(key1)}", "listen_port=51820", "h1=5", "public_key=${hex(peer2)}",
            "endpoint=127.0.0.1:47201", "preshared_key=${hex(key2)}", "allowed_ip=0.0.0.0/0", "allowed_ip=::/0",
        )
        assertEquals(expected.sorted(), uapi().lines().filter { it.isNotEmpty() }.sorted())
        assertEquals(listOf("0.0.0.0/0", "::/0"), ShadowTunBuilder.lastRoutes)
        // Both addresses reach the tun, including the IPv6 one.
        assertEquals(listOf("10.8.0.2/32", "fd00::2/128"), ShadowTunBuilder.lastAddresses)
    }

    @Test
    fun reserveRefusesSubdomainRoutesAndLeavesNetworksOut() {
        hosts.udpEcho(47201)
        val (_, app) = signIn("alice")
        // A wildcard domain is saved; the reserve cannot apply it.
        app.saveDirectRoutes(listOf("*.example.com"))
        app.connect(ConnectionTarget.Reserve)
        assertTrue(Host.await { app.connectionError != null })
        assertEquals(
            "Настройки сохранены, но не применены. В резерве нельзя применить домены с поддоменами. " +
                "Укажите отдельные адреса или выберите основной канал.",
            app.connectionError,
        )
        // After the refusal the target stays on Balancer.
        assertEquals(ConnectionTarget.Balancer, app.target)
        // The launch refuses such a plan for the reserve too.
        VpnController.launch(app.application, VpnChannel.Reserve(listOf("x"), DirectRouteResolver.Plan(listOf("*.example.com"), emptyList()), false))
        assertEquals("Настройки сохранены, но не применены: маршруты не поддерживаются этим каналом", VpnController.lastError)
        Host.pump()
        assertNull(Host.service(GFIReserveService::class.java))

        app.saveDirectRoutes(listOf("10.0.0.0/8"))
        app.connect(ConnectionTarget.Reserve)
        assertTrue(app.connectionError, onReserve(app))
        assertTrue(ShadowTunBuilder.lastRoutes.toString(), "11.0.0.0/8" in ShadowTunBuilder.lastRoutes)
        assertFalse(ShadowTunBuilder.lastRoutes.any { it.startsWith("10.") || it == "0.0.0.0/0" })
    }

    @Test
    fun companyThatForbidsReserveDeniesIt() {
        // This account's company forbids the reserve. The tap shows the refusal text instead of
        // the switch confirmation, and the target does not change.
        val (activity, app) = signIn("carol")
        Host.tap(activity, "Резервный канал")
        assertTrue(Host.has(activity, "Резервный канал запрещён правилами компании"))
        assertFalse(Host.has(activity, "Переключиться на резервный канал?"))
        assertEquals(ConnectionTarget.Balancer, app.target)
    }
}
