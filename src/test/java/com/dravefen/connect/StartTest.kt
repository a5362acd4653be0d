/*
 * Robolectric tests of MainActivity. One starts a new user and expects both sign-in buttons in the
 * screen text. The other rotates the activity and checks that the count of registered tunnel
 * status receivers stays the same. Each test installs Host on the application before building the
 * activity.
 */
package com.dravefen.connect

import android.content.res.Configuration
import com.dravefen.connect.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun newUserStartsOnTheSignInScreen() {
        Host.install(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.pump(500)
        val screen = Host.screen(activity)
        // The screen text doubles as the assertion message, so a failure prints the whole screen.
        assertTrue(screen, "[Войти через Telegram]" in screen)
        assertTrue(screen, "[Войти через email]" in screen)
    }

    @Test
    fun aRotatedActivityLeavesOneStatusReceiver() {
        val app = RuntimeEnvironment.getApplication()
        Host.install(app)
        // Counts only receivers whose filter lists the TUNNEL_STATUS action, so other registered
        // receivers don't affect the check.
        fun receivers() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("com.dravefen.connect.TUNNEL_STATUS") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val before = receivers()
        controller.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(before, receivers())
    }
}
