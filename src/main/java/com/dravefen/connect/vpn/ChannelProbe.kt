package com.dravefen.connect.vpn

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.min

/**
 * Проверяет, пропускает ли канал трафик: TLS-рукопожатие с целями
 * через локальный SOCKS5-вход.
 */
object ChannelProbe {

    private const val TAG = "ChannelProbe"

    val TARGETS = listOf("www.gstatic.com", "cloudflare.com", "captive.apple.com")

    /** Временной бюджет всей пробы, мс. */
    private const val BUDGET_MS = 12_000L

    /**
     * Волнами опрашивает все цели параллельно, пока не истечёт бюджет; первый
     * успешный ответ закрывает волну. [cancelled] опрашивают в начале каждой
     * волны, чтобы остановка не ждала весь бюджет.
     */
    fun carriesTraffic(port: Int, cancelled: () -> Boolean): Boolean {
        // For a silent channel, wave 1 waits 3000 ms, wave 2 4000 and wave 3 about 5000, which
        // spends the 12000 ms budget. Failed probes never release the latch, so each wave waits
        // its full time.
        val deadline = System.currentTimeMillis() + BUDGET_MS
        var wave = 0
        while (System.currentTimeMillis() < deadline) {
            if (cancelled()) {
                Log.i(TAG, "проверка прервана: канал останавливают")
                return false
            }
            wave++
            val waveTimeout = (deadline - System.currentTimeMillis()).takeIf { it > 0 } ?: break
            // Таймаут волны растёт с её номером, но не дольше остатка бюджета.
            val startWaitMs = min(waveTimeout, 2_000L + wave * 1_000L)

            val verdict = AtomicBoolean(false)
            val answered = CountDownLatch(1)
            val probes = TARGETS.map { host ->
                Thread {
                    val alive = runCatching { probeReplica(host, port, startWaitMs) }
                        .getOrElse { error ->
                            Log.d(TAG, "$host: ${error.message}")
                            false
                        }
                    if (alive) {
                        verdict.set(true)
                        answered.countDown() // первый ответ закрывает волну
                    }
                }.apply { isDaemon = true; start() }
            }
            answered.await(startWaitMs, TimeUnit.MILLISECONDS)
            // Probes still running are left behind; as daemon threads they do not keep the process
            // alive.
            probes.forEach { runCatching { it.interrupt() } } // догоняющим ценности больше нет
            if (verdict.get()) {
                Log.i(TAG, "канал отвечает, волна $wave")
                return true
            }
        }
        Log.w(TAG, "канал молчит все ${BUDGET_MS} мс")
        return false
    }

    /**
     * Одна проба цели через SOCKS5-вход на [port]: успех, если TLS-сессия
     * с [host] действительна.
     */
    private fun probeReplica(host: String, port: Int, timeoutMs: Long): Boolean {
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", port), timeoutMs.toInt())
            socket.soTimeout = timeoutMs.toInt()
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // SOCKS5 greeting: version 5, one method, no authentication. A reply picking any other
            // method ends the probe.
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val greeting = ByteArray(2)
            if (input.read(greeting) != 2 || greeting[0].toInt() != 0x05 || greeting[1].toInt() != 0x00) return false
            val resolveLocal = host.toByteArray(Charsets.US_ASCII)
            // CONNECT with the host as a domain name (address type 3, length byte first), so the
            // proxy resolves it; the port bytes 0x01BB are 443.
            output.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, resolveLocal.size.toByte()))
            output.write(resolveLocal)
            output.write(byteArrayOf(0x01, 0xBB.toByte()))
            output.flush()
            val answer = ByteArray(4)
            if (input.read(answer) != 4 || answer[1].toInt() != 0x00) return false
            // Skips the reply's bound address and port: 4+2 bytes for IPv4, the length byte's
            // value plus 2 for a domain, 16+2 for IPv6.
            when (answer[3].toInt()) {
                0x01 -> input.skip(6)
                0x03 -> input.skip(input.read().toLong() + 2)
                0x04 -> input.skip(18)
                else -> return false
            }
            val sockets = SSLSocketFactory.getDefault() as SSLSocketFactory
            // TLS is layered over the tunnelled socket with host as the peer name. A failed
            // handshake throws, which carriesTraffic logs and counts as no answer.
            val tls = sockets.createSocket(socket, host, 443, false) as SSLSocket
            tls.soTimeout = timeoutMs.toInt()
            tls.startHandshake()
            return tls.session.isValid
        }
    }
}
