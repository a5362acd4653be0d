package com.dravefen.connect.host

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.ProxySelector
import java.nio.file.Paths
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import com.dravefen.connect.MainActivity
import com.dravefen.connect.model.SessionStore
import com.dravefen.connect.service.Updater
import com.dravefen.connect.vpn.VpnController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.AndroidKeyStoreProvider
import stubs.Loopback
import stubs.ProbeHosts

/**
 * The phone's part that Robolectric does not play by itself: a network with internet, the
 * Android Keystore, delivering the app's service starts to its services (and their stops to
 * onDestroy), keeping the running-services list, and reading and driving the Compose screen.
 */
object Host {
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 1
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** The reserve's probe target, which GFIReserveService reads once per process: one for the whole run. */
    private val reserveProbe = Loopback().also { System.setProperty("gfi.reserveProbeTargets", "127.0.0.1:${it.tcp(0)}") }

    /** The traffic checks' outside hosts, and the JVM's own proxy choice that a running tun bridge replaces. */
    private val probeHosts = ProbeHosts(Paths.get("stubs/test/probe-hosts.p12"), "changeit".toCharArray())
    private val noTun: ProxySelector? = ProxySelector.getDefault()

    fun install(app: Application, vpnConsent: Boolean = true) {
        // Frames only when the clock reaches them: by default each frame advances the clock, and
        // an endless animation then runs the app's delays (timeouts, polls) in no time.
        ShadowChoreographer.setPaused(true)
        ProxySelector.setDefault(noTun)
        rearmCompose()
        AndroidKeyStoreProvider.install()
        // The view-model factory keeps the first Application it met: give the app its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // App singletons outlive one test's application: start each from a clean slate.
        SessionStore.prefs = app.getSharedPreferences("gfi.session", Context.MODE_PRIVATE)
        VpnController.stop(app)
        // Nothing runs yet: the STOPs of that reset must not reach the next test's services.
        while (shadowOf(app).nextStartedService != null) Unit
        VpnController.lastError = null
        VpnController.stoppedBySystem = false
        Updater.publishInstallResult(null)
        ReflectionHelpers.setStaticField(Updater::class.java, "checkedAt", 0L) // a new process has checked nothing
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, caps) }
        if (vpnConsent) ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Robolectric clears the main looper between tests, but Compose's main dispatcher (one per
     * process) still believes its last post is pending and never posts again, and the paused
     * Choreographer keeps the previous test's next frame time: the screen would stop recomposing.
     */
    private fun rearmCompose() {
        ReflectionHelpers.callStaticMethod<Unit>(
            ShadowChoreographer::class.java, "setNextVsyncTimeNanos", ClassParameter.from(Long::class.javaPrimitiveType, 0L),
        )
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Runs what is pending: service starts and stops, then the main looper for [millis]. */
    fun pump(millis: Long = 50) {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className, true, app.classLoader)
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(cls) { Robolectric.buildService(cls as Class<Service>).create() }
            controller.withIntent(intent).startCommand(0, startId++)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.entries.firstOrNull { it.key.name == intent.component?.className }?.let { stopped(it.key) }
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { stopped(it.key) }
        val running = services.keys.map { cls ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, cls) }
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(running)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // The app's own threads (engines, probes) run in real time: while awaiting them in short
        // pumps, keep the looper's clock with them.
        Thread.sleep(minOf(millis, 50))
    }

    private fun stopped(cls: Class<*>) {
        services.remove(cls)?.destroy()
    }

    /** Pumps until [condition] holds or [timeoutMillis] of real time pass. */
    fun await(timeoutMillis: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            pump()
        }
        return condition()
    }

    /**
     * Starts MainActivity. [reset] ends it, unless the test already has: a live activity's AppState
     * would go on following VpnController and refreshing against the next test's server.
     */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

    /** Ends the activities and stops every service the host started (between tests). */
    fun reset() {
        launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        launched.clear()
        services.keys.toList().forEach { stopped(it) }
        startId = 1
    }

    fun <T : Service> service(cls: Class<T>): T? = cls.cast(services[cls]?.get())

    // ── The screen ──────────────────────────────────────────────────────────────

    /** The Compose roots of the activity's window and of the dialogs above it, topmost first. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun roots(activity: Activity): List<SemanticsNode> {
        fun find(view: View): ViewRootForTest? = when {
            view is ViewRootForTest -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }
        val views = windows.filter { it !== activity.window.decorView }.reversed() + activity.window.decorView
        // Lazy lists compose their rows only in layout, which the paused frames leave undone.
        return views.mapNotNull { find(it)?.apply { measureAndLayoutForTest() }?.semanticsOwner?.unmergedRootSemanticsNode }
    }


    private fun labels(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .filter { it.isNotBlank() }

    private fun walk(node: SemanticsNode): Sequence<SemanticsNode> =
        sequenceOf(node) + node.children.asSequence().flatMap { walk(it) }

    /** The screen's text, one line per node; a clickable node shows its own and its children's text in [ ]. */
    fun screen(activity: Activity): String {
        val lines = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsActions.OnClick) != null) {
                lines += "[" + walk(node).flatMap { labels(it) }.joinToString(" ") + "]"
                return
            }
            labels(node).takeIf { it.isNotEmpty() }?.let { lines += it.joinToString(" ") }
            node.children.forEach { visit(it) }
        }
        roots(activity).reversed().forEach { visit(it) }
        return lines.joinToString("\n")
    }

    fun has(activity: Activity, text: String): Boolean = all(activity).any { n -> labels(n).any { text in it } }

    private fun all(activity: Activity): Sequence<SemanticsNode> = roots(activity).asSequence().flatMap { walk(it) }

    /** Taps the clickable node that shows [text] (or holds a node that does). */
    fun tap(activity: Activity, text: String) {
        val target = all(activity).firstOrNull { n -> labels(n).any { it == text } }
            ?: all(activity).firstOrNull { n -> labels(n).any { text in it } }
            ?: error("nothing shows \"$text\":\n${screen(activity)}")
        var node: SemanticsNode? = target
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val click = (node ?: walk(target).firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null })
            ?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("\"$text\" is not clickable")
        click()
        pump()
    }

    /** Types [value] into the text field that shows [label] (its label, placeholder or text). */
    fun type(activity: Activity, label: String, value: String) {
        val field = all(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && walk(n).any { d -> labels(d).any { label in it } }
        } ?: error("no field \"$label\":\n${screen(activity)}")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        pump()
    }

    /** Answers the pending document pick as the system's picker does: RESULT_OK with the file's URI. */
    fun pick(activity: Activity, file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no document pick is pending")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        pump()
    }

    fun context(): Context = org.robolectric.RuntimeEnvironment.getApplication()
}
