/*
 * Exercises sign-in through MainActivity against a local auth server, created for each test from
 * the accounts file, with the app's auth and update URLs set to it through system properties. The
 * UI tests drive the activity through Host taps and text lookups and read AppState from the
 * activity's ViewModelProvider. start() builds a new activity over the same session file, so the
 * tests can check what a fresh AppState loads. Host.await waits for the IO threads, and skip moves
 * Robolectric's main-looper clock to reach poll deadlines and periodic refreshes. The last tests
 * call AuthApi and AppState directly to pin payload parsing and the session rules.
 */
package com.dravefen.connect.auth

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dravefen.connect.MainActivity
import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AuthStage
import com.dravefen.connect.model.SessionStore
import com.dravefen.connect.service.AuthApi
import com.dravefen.connect.service.AuthResult
import java.nio.file.Paths
import java.security.KeyStore
import java.security.Security
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreProvider
import stubs.AuthServer

/** J2, J3, J4, J14 through MainActivity against the auth stand-in, then the rules under them. */
// AuthApi's poll deadline reads System.currentTimeMillis: instrumented, it follows the fake clock.
@Config(instrumentedPackages = ["com.dravefen.connect.service"])
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A new server is built in each setUp and closed in tearDown; j4SessionSurvivesRestart closes
     * it early so that the restart reaches no server.
     */
    private lateinit var auth: AuthServer
    /**
     * Checked with isInitialized in start and tearDown, because the tests that only call AuthApi
     * and AppState never launch an activity.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val application get() = RuntimeEnvironment.getApplication()
    private val act get() = ctl.get()
    /**
     * A getter, so each read resolves the AppState of the current activity; after start() it
     * returns a different instance, which j4SessionSurvivesRestart compares with the earlier one.
     */
    private val app get() = ViewModelProvider(act)[AppState::class.java]
    /**
     * Text whose presence marks the signed-in screen that follows a successful login.
     */
    private val connectScreen = "Выбор сервера и настройки"

    /**
     * Both the auth and the update URLs point at the one local server before Host.install sets up
     * the application.
     */
    @Before fun setUp() {
        auth = AuthServer(Paths.get("stubs/test/auth-accounts.json"))
        System.setProperty("gfi.authBaseUrl", auth.baseUrl())
        System.setProperty("gfi.updateBaseUrl", auth.baseUrl())
        Host.install(application)
    }

    @After fun tearDown() {
        // Destroyed and pumped, the activity leaves Compose's UI dispatcher idle: a dispatch still
        // pending when Robolectric clears the looper would stall every later test's recomposition.
        if (::ctl.isInitialized) ctl.pause().stop().destroy()
        Host.pump(100)
        Host.reset()
        auth.close()
    }

    /** A new MainActivity (and AppState) over the same session file. */
    private fun start() {
        // Only one activity should share the session file at a time, so the previous one is
        // destroyed first; the 500 ms pump lets the first composition and startup work run.
        if (::ctl.isInitialized) ctl.pause().stop().destroy()
        ctl = Host.launch()
        Host.pump(500)
    }

    /**
     * On failure the message carries the whole rendered screen from Host.screen, which shows what
     * was displayed instead.
     */
    private fun shows(text: String) = assertTrue("no \"$text\":\n" + Host.screen(act), Host.await { Host.has(act, text) })

    /**
     * Advances the main looper's fake clock by ms and runs every task that falls due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Moves the fake clock [ms] on, then a second at a time (the IO threads answer) until [until]. */
    private fun skip(ms: Long, until: () -> Boolean): Boolean {
        // For example, skip(175_000) first runs 175 s of looper time; each of up to 120 later
        // one-second steps sleeps 5 ms of real time so an IO reply can be posted, and a final
        // Host.await of up to 5 s covers a reply that lands after the loop.
        idle(ms)
        repeat(120) {
            if (until()) return true
            idle(1_000)
            Thread.sleep(5)
        }
        return Host.await(5_000, until)
    }

    /** The bot confirms the login the app polls for; returns its nonce. */
    private fun confirm(user: String): String {
        var nonce = ""
        // confirmTelegram fails until the app has started the login it polls for, so the call is
        // retried through runCatching until it succeeds, and its nonce is captured.
        assertTrue(Host.await { runCatching { nonce = auth.confirmTelegram(user) }.isSuccess })
        return nonce
    }

    /**
     * mailedCode returns null until the app has requested a code for the address, so !! fails the
     * test at once in that case.
     */
    private fun code(email: String) = auth.mailedCode(email)!!

    /**
     * edit lets a test type a wrong or padded code; the default types the mailed code unchanged.
     */
    private fun enterCode(email: String, edit: (String) -> String = { it }) {
        shows("Код из письма")
        Host.type(act, "Код из письма", edit(code(email)))
        Host.tap(act, "Войти")
    }

    /** The auth server's answer to a sign-in by email code. */
    private fun signIn(email: String): AuthResult.Ok = runBlocking {
        // Signs in without the UI; the two casts throw if the server answers anything but a
        // verified code with an Ok auth result.
        AuthApi.requestEmailCode(email)
        (AuthApi.verifyEmailCode(email, code(email)) as AuthApi.VerifyCodeResult.Ok).auth as AuthResult.Ok
    }

    /**
     * Covers the Telegram login: the opened link, cancelling, the three-minute timeout, an account
     * without a subscription, and a confirmed login.
     */
    @Test fun j2TelegramSignIn() {
        start()
        Host.tap(act, "Войти через Telegram")
        shows("Ждём подтверждения в Telegram…")
        assertEquals(Intent.ACTION_VIEW, shadowOf(act).nextStartedActivity.action)
        // The link is opened with ACTION_VIEW at once, so no pending login URL is left waiting on
        // AppState.
        assertNull(app.pendingLoginURL)
        Host.tap(act, "Отменить")
        shows("Войти через Telegram")

        // Never confirmed: the poll ends after its three minutes with the retry.
        Host.tap(act, "Войти через Telegram")
        // The 175 s move plus a few one-second steps carries the fake clock past the three-minute
        // deadline, which instruments the poll's System.currentTimeMillis.
        assertTrue(skip(175_000) { Host.has(act, "Попробовать снова") })
        shows("Telegram не подтвердил вход вовремя.")
        Host.tap(act, "Попробовать снова")
        // This confirmation goes to the account in the fixture that has no subscription, so the
        // retry ends in that message and not in a login.
        confirm("bob")
        shows("У этой учётной записи нет активной подписки.")

        // alice is confirmed for exactly the login the opened link named.
        Host.tap(act, "Попробовать снова")
        // The retry opens a new link; its data must end with login_ and the nonce of this
        // confirmation, which ties the login to the opened link.
        val url = shadowOf(act).nextStartedActivity.dataString!!
        assertTrue(url, url.endsWith("login_" + confirm("alice")))
        shows(connectScreen)
        assertEquals("alice", app.telegramUsername)
    }

    /**
     * Covers the email login: local address check, resend notice, wrong code, expired code and a
     * padded correct code.
     */
    @Test fun j3EmailSignIn() {
        start()
        Host.tap(act, "Войти через email")
        Host.type(act, "you@example.com", "alice@")
        Host.tap(act, "Получить код")
        shows("Проверьте адрес — он выглядит некорректно.")
        Host.type(act, "alice@", "alice@example.com")
        Host.tap(act, "Получить код")
        shows("код уже отправлен")
        // The edit always types a wrong code: 111111 if the mailed code is 000000, otherwise
        // 000000.
        enterCode("alice@example.com") { if (it == "000000") "111111" else "000000" }
        shows("Неверный код.")

        // "изменить" goes back to the address; a code that has run out asks for a new one.
        Host.tap(act, "изменить")
        // A negative lifetime makes every mailed code already expired, and after the error the
        // code field is gone until a new code is requested.
        auth.setCodeLifetimeMillis(-1)
        Host.tap(act, "Получить код")
        enterCode("alice@example.com")
        shows("Код истёк — запросите новый.")
        assertFalse(Host.has(act, "Код из письма"))

        auth.setCodeLifetimeMillis(60_000)
        Host.tap(act, "Получить код")
        enterCode("alice@example.com") { "a${it}9" } // only six digits are kept
        shows(connectScreen)
        assertEquals("alice", app.telegramUsername)
    }

    /**
     * Seeds a key and an avatar on the company account before signing in, so the restart can check
     * that every field comes back from the session file.
     */
    @Test fun j4SessionSurvivesRestart() {
        auth.update("carol@acme.example", "sollalia_key", "carol-key")
        auth.update("carol@acme.example", "avatar_data_uri", "data:,a")
        start()
        Host.tap(act, "Войти через Telegram")
        confirm("carol")
        shows(connectScreen)
        val before = app
        // The stored company data is sealed, so the company name must not appear in plain text in
        // it.
        assertFalse(SessionStore.str("session.corporateSealed")!!.contains("ACME"))

        auth.close() // the restart reaches no server: all of it comes from the session file
        start()
        val after = app
        // Identity, not equality: it proves the values were loaded by a new AppState and are not
        // the retained ViewModel's.
        assertTrue(after !== before)
        shows(connectScreen)
        assertEquals(AuthStage.LoggedIn, after.authStage)
        assertEquals(listOf("carol", "data:,a", "carol-key"), listOf(after.telegramUsername, after.telegramAvatarDataURI, after.sollaliaKey))
        assertEquals(before.subscriptionURL, after.subscriptionURL)
        assertEquals(before.xrayConfigsJSON, after.xrayConfigsJSON)
        assertEquals(before.awgConfigsJSON, after.awgConfigsJSON)
        assertEquals(before.sessionToken, after.sessionToken)
        assertEquals("ACME", after.corporate!!.company)
        assertEquals(before.corporate, after.corporate)
        // These two fields mark the company data as loaded from storage and record when it was
        // saved.
        assertTrue(after.corporateFromStorage && after.corporateSavedAtMillis != null)

        after.signOut()
        start()
        shows("Войти через Telegram")
        assertNull(app.sessionToken)
        // Signing out also removes the sealed company data, not just the token.
        assertNull(SessionStore.str("session.corporateSealed"))
    }

    /**
     * Covers the periodic refresh: an expired subscription seen at startup, a renamed account, and
     * a revoked session.
     */
    @Test fun j14SubscriptionRefresh() {
        start()
        Host.tap(act, "Войти через Telegram")
        confirm("alice")
        shows(connectScreen)
        assertEquals(true, app.subscription.isActive)
        auth.update("alice@example.com", "subscription_status", "EXPIRED")
        start()
        assertTrue(Host.await { app.subscription.isActive == false })

        auth.update("alice@example.com", "username", "alice2")
        // After 14 minutes of fake time the old name is still shown; the stepped skip below then
        // reaches the refresh that brings the new one.
        idle(14 * 60_000L)
        assertEquals("alice", app.telegramUsername)
        assertTrue(skip(0) { app.telegramUsername == "alice2" })
        // The refresh keeps the stored token in step with the token held by AppState.
        assertEquals(app.sessionToken!!, SessionStore.str("session.sessionToken"))

        auth.revokeSessions("alice@example.com")
        // A refresh answered with a revoked session returns to Idle and removes the stored token.
        assertTrue(skip(14 * 60_000L) { app.authStage == AuthStage.Idle })
        shows("Доступ отозван — учётной записи больше нет. Войдите заново")
        assertNull(SessionStore.str("session.sessionToken"))
    }

    /**
     * The email route reaches the NoSubscription stage too, not only the Telegram route.
     */
    @Test fun noSubscriptionAnswerToAnEmailCodeShowsThatState() {
        start()
        Host.tap(act, "Войти через email")
        Host.type(act, "you@example.com", "bob@example.com")
        Host.tap(act, "Получить код")
        enterCode("bob@example.com")
        assertTrue(Host.await { app.authStage == AuthStage.NoSubscription })
        shows("У этой учётной записи нет активной подписки.")
    }

    @Test fun payloadParsing() {
        fun parse(json: String) = AuthApi.parseAuthPayload(JSONObject(json))
        // A null username stays null, lowercase "active" counts as active, and the +03:00 offset
        // is converted to UTC epoch milliseconds.
        val ok = parse("""{"status":"ok","username":null,"subscription_status":"active","traffic_used_bytes":null,
            "traffic_limit_bytes":0,"expires_at":"2027-06-30T10:00:00.123+03:00",
            "xray_configs":[{"remarks":"A","port":1},{"port":2},"text",{"remarks":null}]}""") as AuthResult.Ok
        assertNull(ok.username)
        assertEquals(true, ok.subscription.isActive)
        assertNull(ok.subscription.trafficUsedBytes)
        assertEquals(0L, ok.subscription.trafficLimitBytes)
        assertEquals(Instant.parse("2027-06-30T07:00:00.123Z").toEpochMilli(), ok.subscription.expiresAt!!.time)
        // Of the four xray entries, only the object with a string remarks value is kept; it is
        // rewritten as a name plus its whole original object as a config string.
        val xray = JSONArray(ok.xrayConfigsJSON)
        assertEquals(1, xray.length())
        assertEquals("A", xray.getJSONObject(0).getString("name"))
        assertEquals(1, JSONObject(xray.getJSONObject(0).getString("config")).getInt("port"))

        // Uppercase EXPIRED reads as inactive, and a list whose only entry has no remarks gives a
        // null xrayConfigsJSON rather than an empty list.
        val bare = parse("""{"status":"ok","subscription_status":"EXPIRED","expires_at":"2027-06-30T00:00:00Z",
            "xray_configs":[{"port":2}]}""") as AuthResult.Ok
        assertEquals(false, bare.subscription.isActive)
        assertEquals(Instant.parse("2027-06-30T00:00:00Z").toEpochMilli(), bare.subscription.expiresAt!!.time)
        assertNull(bare.xrayConfigsJSON ?: bare.sessionToken ?: bare.corporate)
        // A date that is not ISO-8601 and a missing subscription_status leave both expiresAt and
        // isActive null, while the rest of the payload is still read.
        val odd = parse("""{"status":"ok","expires_at":"30.06.2027","username":"u"}""") as AuthResult.Ok
        assertNull(odd.subscription.expiresAt ?: odd.subscription.isActive)
        assertEquals("u", odd.username)

        assertEquals(AuthResult.NoSubscription, parse("""{"status":"no_subscription"}"""))
        assertEquals(AuthResult.SessionRevoked, parse("""{"status":"invalid_session"}"""))
        // A pending status and an object without a status both parse to null, not to an
        // AuthResult.
        assertNull(parse("""{"status":"pending"}""") ?: parse("{}"))
    }

    /**
     * Signs in both accounts through the API first, then writes the session through AppState
     * directly, so no activity is involved.
     */
    @Test fun companyDataThatCannotBeOpenedIsReportedNotDropped() {
        val carol = signIn("carol@acme.example")
        val alice = signIn("alice@example.com")
        // Each start's refresh would race the session this test writes: let it find no server.
        System.setProperty("gfi.authBaseUrl", "http://127.0.0.1:1")
        val state = AppState(application)
        state.handleAuthResult(carol)
        // The keystore loses the sealing key: the next start keeps the session and reports the
        // company rules unavailable instead of running without them.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("gfi.session.seal")
        var next = AppState(application)
        assertEquals(AuthStage.LoggedIn, next.authStage)
        assertNull(next.corporate)
        assertTrue(next.corporateSecurityUnavailable)

        // Sealing fails (no keystore): the marker alone makes the next start report it.
        Security.removeProvider("AndroidKeyStore")
        // The finally block reinstalls the provider even if handleAuthResult throws, so later
        // tests still have a keystore.
        try { state.handleAuthResult(carol) } finally { AndroidKeyStoreProvider.install() }
        assertNull(SessionStore.str("session.corporateSealed"))
        assertTrue(AppState(application).corporateSecurityUnavailable)

        // An answer without company data clears it; one without a token keeps the session's.
        state.handleAuthResult(alice.copy(sessionToken = null))
        next = AppState(application)
        assertFalse(next.corporateSecurityUnavailable)
        assertNull(next.corporate)
        assertEquals(carol.sessionToken, next.sessionToken)
    }

    @Test fun signOutDuringARefreshStaysSignedOut() {
        val state = AppState(application)
        state.handleAuthResult(signIn("alice@example.com"))
        var refreshed: Boolean? = null
        // The refresh's answer reaches the main looper after the user has signed out.
        state.viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) { refreshed = state.refreshSubscription() }
        state.signOut()
        // Waits for the late answer to be handled; it must not restore the stored token or a
        // signed-in stage for a new AppState.
        assertTrue(Host.await { refreshed != null })
        assertNull(SessionStore.str("session.sessionToken"))
        assertEquals(AuthStage.Idle, AppState(application).authStage)
    }
}
