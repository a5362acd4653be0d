package com.dravefen.connect.screens

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.dravefen.connect.MainActivity
import com.dravefen.connect.host.Host
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AuthStage
import java.nio.file.Paths
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.AuthServer
import stubs.Loopback

const val ALICE = "alice@example.com"

/** The app with the auth stand-in and the node hosts; [signIn] signs in by Telegram. */
class Rig : AutoCloseable {
    val auth = AuthServer(Paths.get("stubs/test/auth-accounts.json"))
    val hosts = Loopback()
    private lateinit var controller: ActivityController<MainActivity>
    val activity: ComponentActivity get() = controller.get()
    val app: AppState get() = ViewModelProvider(activity)[AppState::class.java]

    init {
        System.setProperty("gfi.authBaseUrl", auth.baseUrl())
        System.setProperty("gfi.updateBaseUrl", "http://127.0.0.1:1")
        // Nodes A, B and the cascade; a parallel run may hold these ports, which then answer all the same.
        listOf(47110, 47111, 47112).forEach { runCatching { hosts.tcp(it) } }
        Host.install(RuntimeEnvironment.getApplication())
        start()
    }

    fun start() {
        controller = Host.launch()
        Host.pump(500)
    }

    /** Destroys the activity (its window and AppState go) and starts a new one. */
    fun restart() {
        controller.pause().stop().destroy()
        Host.pump()
        start()
    }

    fun signIn(user: String) {
        tap("Войти через Telegram")
        await { runCatching { auth.confirmTelegram(user) }.isSuccess }
        await { app.authStage == AuthStage.LoggedIn }
    }

    /** Pumps until [condition] holds, then a frame more so the screen shows it. */
    fun await(timeoutMs: Long = 20_000, condition: () -> Boolean) =
        assertTrue(screen(), Host.await(timeoutMs) { layout(); condition() }).also { Host.pump(100) }

    // Host pumps frames but does not lay Compose out; lazy lists compose their rows only in layout.
    private fun roots() = WindowManagerGlobal.getInstance().windowViews.mapNotNull { root(it) }
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun layout() = roots().forEach { it.measureAndLayoutForTest() }

    /** Taps [text] once it shows, then lets a screen change (700 ms) end. */
    fun tap(text: String) = await { has(text) }.also { Host.tap(activity, text); Host.pump(800) }
    fun has(text: String) = layout().let { Host.has(activity, text) }
    fun line(text: String) = text in screen().lines()
    fun screen() = layout().let { Host.screen(activity) }

    /** Flips the first switch on the screen. */
    fun toggle() {
        layout()
        fun walk(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap { walk(it) }
        roots().asSequence().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        Host.pump()
    }

    override fun close() {
        Host.reset()
        hosts.close()
        auth.close()
    }
}
