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

/** J17 alone: its check waits in real time (3 s, then nine tries 5 s apart), about 45 s here. */
@RunWith(RobolectricTestRunner::class)
class ChannelWarningTest {
    @After fun tearDown() = closeApp()

    @Test fun aConnectedChannelThatCarriesNothingShowsTheWarningAndStays() {
        val warning = "Сеть GFI ИИ недоступна — воспользуйтесь резервным подключением"
        val (activity, app) = signedIn()
        Host.tap(activity, "Подключить")
        assertTrue(Host.await { app.connectionState is ConnectionState.Connected })
        assertNull(app.connectionError)
        // No outside host answers here, so the https checks through the channel fail.
        assertTrue(Host.await(70_000) { Host.has(activity, warning) })
        assertEquals(warning, VpnController.lastError)
        assertTrue(app.connectionState is ConnectionState.Connected)
    }
}
