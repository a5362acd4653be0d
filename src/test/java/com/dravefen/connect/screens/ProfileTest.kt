/*
 * Checks the profile screen. It covers account details, appearance and auto reconnect surviving a
 * restart, the support link, refused and accepted account deletion, and the text of a company
 * account's work window. The UI tests go through Rig. workWindowText sets corporate access on a
 * bare AppState and reads getWorkWindowText for end times relative to now.
 */
package com.dravefen.connect.screens

import androidx.core.view.WindowInsetsControllerCompat
import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppAppearance
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AuthStage
import com.dravefen.connect.model.CorporateAccess
import com.dravefen.connect.model.SessionStore
import com.dravefen.connect.service.AuthApi
import com.dravefen.connect.service.AuthResult
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J9: the profile screen. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Test fun accountSettingsAndSupportLink() = Rig().use { r ->
        r.signIn("alice")
        r.tap("Профиль")
        r.await { r.has("@alice") }
        assertTrue(r.screen(), r.has("Активна") && r.has("5.0 из 100.0 ГБ"))
        // Reads whether status bar icons are set for a light background: set under the light
        // theme, cleared after choosing dark.
        val lightBars = { WindowInsetsControllerCompat(r.activity.window, r.activity.window.decorView).isAppearanceLightStatusBars }
        assertTrue(lightBars())
        r.tap("Тёмное")
        assertFalse(lightBars())
        // Flips the first switch on the screen; after the restart, auto reconnect reads as off.
        r.toggle()
        r.tap("Написать в поддержку")
        assertEquals("https://t.me/example_helpdesk", shadowOf(r.activity).nextStartedActivity.dataString) // the newest
        r.restart()
        assertEquals(AppAppearance.DARK, r.app.appearance)
        assertFalse(r.app.autoReconnectEnabled)
        assertFalse(lightBars())
    }

    @Test fun deleteRefusedKeepsTheSessionThenSignOutAndDelete() = Rig().use { r ->
        r.signIn("alice")
        r.tap("Профиль")
        // With the account's sessions revoked on the server, the deletion fails. An error dialog
        // shows and the user stays signed in.
        r.auth.revokeSessions(ALICE)
        r.tap("Удалить")
        r.tap("Удалить")
        r.await { r.has("Не получилось") }
        assertTrue(r.has("Не удалось удалить аккаунт. Попробуйте позже."))
        assertEquals(AuthStage.LoggedIn, r.app.authStage)
        r.tap("Понятно")
        // Signing out clears the stored session token.
        r.tap("Выйти")
        r.await { r.has("Войти через Telegram") }
        assertNull(SessionStore.str("session.sessionToken"))

        r.signIn("alice")
        val token = SessionStore.str("session.sessionToken")
        r.tap("Профиль")
        r.tap("Удалить")
        r.tap("Удалить")
        r.await { r.has("Войти через Telegram") }
        // After deletion, the old token's refresh comes back as revoked, and the server mails no
        // code for the address.
        assertTrue(runBlocking { AuthApi.get("refresh/$token") } is AuthResult.SessionRevoked)
        runBlocking { AuthApi.requestEmailCode(ALICE) }
        assertNull("the server no longer knows the account", r.auth.mailedCode(ALICE))
    }

    @Test fun workWindowText() {
        Host.install(RuntimeEnvironment.getApplication())
        val app = AppState(RuntimeEnvironment.getApplication())
        // until sets company access whose window ends at ms (null for no end) and returns the
        // resulting text.
        fun until(ms: Long?) = app.apply { corporate = CorporateAccess("ACME", true, 15, ms, "window", null, null) }.getWorkWindowText()
        fun hm(ms: Long) = SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))
        val now = System.currentTimeMillis()
        assertEquals("без ограничений", until(null))
        // Remaining minutes are rounded down: 119999 ms left shows 1 min and 30000 ms shows 0 min.
        // An end in the past shows that the window has ended.
        assertEquals("до ${hm(now + 119_999)} · осталось 1 мин", until(now + 119_999))
        assertEquals("до ${hm(now + 30_000)} · осталось 0 мин", until(now + 30_000))
        assertEquals("до ${hm(now - 1)} · закончилось", until(now - 1))
        // No corporate access at all also reads as unlimited.
        app.corporate = null
        assertEquals("без ограничений", app.getWorkWindowText())
        app.viewModelScope.cancel()
    }
}
