package com.dravefen.connect.host

import android.app.Activity
import java.io.File
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AuthServer
import stubs.Loopback
import stubs.UpdateServer

/**
 * The README's start: the auth and update stand-ins, the loopback hosts of their data, then
 * GFIApplication and MainActivity as the manifest declares them. It prints the screen, runs the
 * steps of -Dgfi.do (separated by ";") and prints the screen after each:
 *   tap <text> · type <field>=<text> · code <email> (types the mailed code into "Код из письма")
 *   telegram <user> (the bot confirms the login) · wait <seconds> · restart · print
 *   pick <file> (answers the pending document pick with the file, as the system's picker does)
 * Excluded from `mvn test`; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AuthServer(Paths.get("stubs/test/auth-accounts.json")).use { auth ->
            UpdateServer(Paths.get("stubs/test/update")).use { updates ->
                Loopback().use { hosts ->
                    System.setProperty("gfi.authBaseUrl", auth.baseUrl())
                    System.setProperty("gfi.updateBaseUrl", updates.baseUrl())
                    listOf(47110, 47111, 47112).forEach { hosts.tcp(it) }
                    listOf(47201, 47202).forEach { hosts.udpEcho(it) }
                    System.setProperty("gfi.reserveProbeTargets", "127.0.0.1:${hosts.tcp(0)}")
                    Host.install(RuntimeEnvironment.getApplication())
                    var controller = Host.launch()
                    var activity: Activity = controller.get()
                    Host.pump(500)
                    show("start", activity)
                    for (step in System.getProperty("gfi.do", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                        val verb = step.substringBefore(' ')
                        val arg = step.substringAfter(' ', "")
                        when (verb) {
                            "tap" -> Host.tap(activity, arg)
                            "type" -> Host.type(activity, arg.substringBefore('='), arg.substringAfter('='))
                            "code" -> Host.type(activity, "Код из письма", auth.mailedCode(arg) ?: error("no code mailed to $arg"))
                            "telegram" -> auth.confirmTelegram(arg)
                            "wait" -> Host.await((arg.toDouble() * 1000).toLong()) { false }
                            "restart" -> {
                                activity.finish()
                                controller.pause().stop().destroy()
                                Host.pump()
                                controller = Host.launch()
                                activity = controller.get()
                            }
                            "pick" -> Host.pick(activity, File(arg))
                            "print" -> Unit
                            else -> error("unknown step: $step")
                        }
                        settle()
                        show(step, activity)
                    }
                    Host.reset()
                }
            }
        }
    }

    /** Lets pending frames and a screen change (700 ms) end, in frame-sized steps, before the screen is printed. */
    private fun settle() = repeat(20) { Host.pump(50) }

    private fun show(step: String, activity: Activity) {
        println("── $step ──")
        println(Host.screen(activity))
    }
}
