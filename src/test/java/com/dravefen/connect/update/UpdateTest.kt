/*
 * Checks the in-app update path. A newer release shows a banner whose install commits a package
 * installer session, and a release no newer shows nothing. Each install status the receiver gets
 * lands in Updater's state, and the crash handler writes a trace before passing the exception on.
 * start points the app at the given update server and an unreachable auth URL, then signs the
 * first stored account in straight from its payload. close resets Host after each test.
 */
package com.dravefen.connect.update

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import androidx.lifecycle.ViewModelProvider
import com.dravefen.connect.MainActivity
import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.service.AuthApi
import com.dravefen.connect.service.CrashTraceHandler
import com.dravefen.connect.service.InstallResultReceiver
import com.dravefen.connect.service.Updater
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    @After fun close() = Host.reset()

    /** The app started against [updates], alice signed in on the connect screen. */
    private fun start(updates: UpdateServer): MainActivity {
        // Port 1 on loopback for auth, so no auth request reaches a server; sign-in uses the local
        // payload below.
        System.setProperty("gfi.authBaseUrl", "http://127.0.0.1:1")
        System.setProperty("gfi.updateBaseUrl", updates.baseUrl())
        Host.install(app)
        val activity = Host.launch().get()
        val alice = JSONObject(File("stubs/test/auth-accounts.json").readText()).getJSONArray("accounts").getJSONObject(0)
        // Feeds the first account from the test accounts file to the app as if the auth server had
        // returned it.
        ViewModelProvider(activity)[AppState::class.java].handleAuthResult(AuthApi.parseAuthPayload(alice)!!)
        Host.pump(500)
        return activity
    }

    @Test fun aNewerReleaseShowsTheBannerAndInstallCommitsASession() = UpdateServer(Paths.get("stubs/test/update")).use { updates ->
        val activity = start(updates)
        assertTrue(Host.screen(activity), Host.await { Host.has(activity, "Доступно обновление 1.1") })
        // Taken before the tap: the package manager makes its installer on first use, and two threads at once get two.
        val installer = app.packageManager.packageInstaller
        Host.tap(activity, "Установить")
        // The system's installer answers the status receiver the commit gave.
        // Read from the shadow's own map: an openSession here would race the app's and could open a second session.
        fun committed() = runCatching { ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(shadowOf(installer), "sessions").values.single() }
            .getOrNull()?.let { ReflectionHelpers.getField<IntentSender?>(Shadow.extract(it), "statusReceiver") }
        // The failure message shows Updater's state if the commit never happens.
        assertTrue("${Updater.state.value}", Host.await { committed() != null })
        val committed = committed()!!
        // Plays the system's part: a success status sent to that receiver returns Updater to Idle
        // and hides the banner.
        committed.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        assertTrue(Host.await { Updater.state.value == Updater.State.Idle && !Host.has(activity, "Доступно обновление") })
    }

    @Test fun theSameOrAnOlderReleaseShowsNoBanner() {
        val folder = Files.createTempDirectory("release")
        // A release with version_code 1 and version name 1.0, which this test treats as no newer
        // than the app.
        Files.writeString(folder.resolve("release.json"), """{"version_code": 1, "version_name": "1.0", "apk": "a.apk"}""")
        UpdateServer(folder).use { updates ->
            val activity = start(updates)
            // Checks again while bypassing any cached answer, so the state reflects this release.
            runBlocking { Updater.check(bypassCache = true) }
            Host.pump(500)
            assertEquals(Updater.State.Idle, Updater.state.value)
            assertFalse(Host.has(activity, "Доступно обновление"))
        }
    }

    @Test fun eachInstallStatusReachesTheBanner() {
        // deliver puts Updater into Installing, then hands the receiver an intent carrying the
        // status (none when null) and any extras.
        fun deliver(status: Int?, extras: Intent.() -> Unit = {}) {
            Updater._state.value = Updater.State.Installing
            val intent = Intent().apply { status?.let { putExtra(PackageInstaller.EXTRA_STATUS, it) } }.apply(extras)
            InstallResultReceiver().onReceive(app, intent)
        }
        deliver(PackageInstaller.STATUS_SUCCESS)
        assertEquals(Updater.State.Idle, Updater.state.value)
        // Aborted returns to Idle with no error. Other failures go to Failed with the system's
        // message, or a fixed text when there is none.
        deliver(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(Updater.State.Idle, Updater.state.value)
        deliver(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места") }
        assertEquals(Updater.State.Failed("нет места"), Updater.state.value)
        deliver(PackageInstaller.STATUS_FAILURE)
        assertEquals(Updater.State.Failed("Не удалось установить обновление"), Updater.state.value)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action starts the system's confirmation intent from the application as a
        // new task, and Updater stays in Installing until the next status.
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(Updater.State.Installing, Updater.state.value) // waits for the user
    }

    @Test fun anUncaughtExceptionLeavesATraceAndReachesThePreviousHandler() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashTraceHandler) // set by GFIApplication
        val reached = mutableListOf<Throwable>()
        val crash = IllegalStateException("сбой для проверки")
        val thread = Thread({ throw crash }, "worker-7")
        // The handler gets the collector as the previous handler to call, plus the application for
        // writing the trace.
        thread.uncaughtExceptionHandler = CrashTraceHandler({ _, e -> reached += e }, app)
        thread.start()
        thread.join()
        // The very same exception object reaches the previous handler, and the trace file names
        // both the thread and the exception.
        assertSame(crash, reached.single())
        val trace = CrashTraceHandler.file(app).readText()
        assertTrue(trace, "поток worker-7" in trace && "IllegalStateException: сбой для проверки" in trace)
    }
}
