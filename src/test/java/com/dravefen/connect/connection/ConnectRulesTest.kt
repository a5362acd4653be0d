/*
 * Checks rules below the UI: what TunnelRoutes.parseNetwork accepts, and how AppStatusCollector
 * and AppTextCollector turn engine events into AppState changes without any activity.
 */
package com.dravefen.connect.connection

import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AppStatusCollector
import com.dravefen.connect.model.AppTextCollector
import com.dravefen.connect.model.ConnectMode
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.vpn.TunnelRoutes
import com.dravefen.connect.vpn.VpnController
import com.dravefen.connect.vpn.VpnStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectRulesTest {
    /**
     * Rejects an octet over 255, a prefix over 32, a non-numeric prefix, a second slash, letters
     * and a three-part address.
     */
    @Test fun networksParseOnlyAsDottedQuadsWithAPrefixUpTo32() {
        for (bad in listOf("256.0.0.0/8", "1.2.3.4/33", "1.2.3.4/x", "1.2.3.4/8/8", "a.b.c.d", "1.2.3/8")) assertNull(bad, TunnelRoutes.parseNetwork(bad))
        // Spaces are trimmed and a bare address reads as /32; the two expected values differ only
        // in the host bits, which the /24 prefix clears.
        assertEquals(TunnelRoutes.Network(0xC0A80100L, 24), TunnelRoutes.parseNetwork(" 192.168.1.77/24 "))
        assertEquals(TunnelRoutes.Network(0xC0A8014DL, 32), TunnelRoutes.parseNetwork("192.168.1.77"))
    }

    @Test fun aDropIsReadByWhetherItWasExpectedSwitchingOrTheSystems() = runBlocking {
        Host.install(RuntimeEnvironment.getApplication())
        val state = AppState(RuntimeEnvironment.getApplication())
        state.updateConnectMode(ConnectMode.MAIN)
        val collector = AppStatusCollector(state)
        // Each call cancels any pending reconnect and resets the state to Connected before
        // emitting DISCONNECTED, so every case starts from the same state.
        fun drop(error: String?, expected: Boolean = false, switching: Boolean = false) = runBlocking {
            state.reconnectJob?.cancel()
            state.reconnectJob = null
            state.connectionState = ConnectionState.Connected(1L)
            state.connectionError = null
            state.expectedDisconnect = expected
            state.switchingChannels = switching
            VpnController.lastError = error
            collector.emit(VpnStatus.DISCONNECTED)
        }
        // A drop with no error during a switch is taken as the new tunnel coming up and shows
        // Connecting; with an error it ends Disconnected and schedules a reconnect.
        drop(null, switching = true) // the outgoing tunnel of a channel switch
        assertTrue(state.connectionState is ConnectionState.Connecting)
        drop("boom", switching = true)
        assertTrue(state.connectionState is ConnectionState.Disconnected)
        assertEquals("boom", state.connectionError)
        assertNotNull(state.reconnectJob)
        // An expected drop, the personal-servers error, a stop by the system and turned-off
        // auto-reconnect each leave no reconnect scheduled.
        drop(null, expected = true)
        assertNull(state.reconnectJob)
        drop("Свои серверы не отвечают — проверьте их настройки и подключитесь снова")
        assertNull(state.reconnectJob)
        VpnController.stoppedBySystem = true
        drop(null)
        assertNull(state.reconnectJob)
        VpnController.stoppedBySystem = false
        state.updateAutoReconnect(false)
        drop(null)
        assertNull(state.reconnectJob)
        state.connectionState = ConnectionState.Connected(5L)
        collector.emit(VpnStatus.CONNECTED)
        assertEquals(ConnectionState.Connected(5L), state.connectionState) // connected-since is kept
    }

    /**
     * Collector 1 carries the channel warning; its null clears the warning's own text but leaves
     * any other connectionError in place.
     */
    @Test fun aClearedWarningClearsOnlyTheChannelWarnings() = runBlocking {
        Host.install(RuntimeEnvironment.getApplication())
        val state = AppState(RuntimeEnvironment.getApplication())
        val warnings = AppTextCollector(state, 1)
        warnings.emit("Сеть GFI ИИ недоступна — воспользуйтесь резервным подключением")
        warnings.emit(null)
        assertNull(state.connectionError)
        state.connectionError = "Туннель неожиданно остановился"
        warnings.emit(null)
        assertEquals("Туннель неожиданно остановился", state.connectionError)
    }
}
