package com.dravefen.connect.connection

import com.dravefen.connect.host.Host
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.vpn.VpnController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Loopback

/** J17 alone: its check waits in real time (3 s, then nine tries 5 s apart, then every 10 s), about a minute here. */
@RunWith(RobolectricTestRunner::class)
class ChannelWarningTest {
    @After fun tearDown() = closeApp()

    @Test fun aChannelWhoseServerStopsAnsweringGetsTheWarningUntilTrafficPassesAgain() = Loopback().use { node ->
        val warning = "Сеть GFI ИИ недоступна — воспользуйтесь резервным подключением"
        node.tcp(47110) // the main channel's server
        val (activity, app) = signedIn()
        Host.tap(activity, "Подключить")
        assertTrue(Host.await { app.connectionState is ConnectionState.Connected })
        node.close() // before the first check, 3 s after connecting
        assertTrue(Host.await(70_000) { Host.has(activity, warning) })
        assertEquals(warning, VpnController.lastError)
        assertTrue(app.connectionState is ConnectionState.Connected)
        node.tcp(47110)
        assertTrue(Host.await(30_000) { !Host.has(activity, warning) })
        assertNull(VpnController.lastError)
        assertTrue(app.connectionState is ConnectionState.Connected)
    }
}
