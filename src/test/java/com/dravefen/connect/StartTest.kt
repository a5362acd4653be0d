package com.dravefen.connect

import com.dravefen.connect.host.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun newUserStartsOnTheSignInScreen() {
        Host.install(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.pump(500)
        val screen = Host.screen(activity)
        assertTrue(screen, "[Войти через Telegram]" in screen)
        assertTrue(screen, "[Войти через email]" in screen)
    }
}
