/*
 * Brings up a reserve VPN tunnel by trying a list of WireGuard-style text configurations in turn
 * until one completes a handshake and lets a test connection through. onStart walks the list for
 * several sweeps. For each entry, tryServer parses the text into builder settings and a UAPI
 * string, establishes the interface, starts the Go engine on its descriptor and protects the
 * engine's sockets, then waits for a handshake and probes outside hosts. The engine handle is the
 * shared state: it is -1 when no engine runs, and releaseEngine must run before a new attempt
 * overwrites it. After a network change the same server is rebuilt with delayed retries, falling
 * back to a full onStart sweep.
 */
package com.dravefen.connect.vpn

import android.content.Intent
import android.net.Network
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

import org.amnezia.awg.GoBackend

/**
 * Резервное соединение: пробует серверы по очереди, пока один не ответит
 * и не пропустит трафик.
 */
class GFIReserveService : BaseTunnelService() {

    companion object {
        /**
         * The name passed to awgTurnOn for the engine's interface.
         */
        private const val INTERFACE_NAME = "gfi-reserve"
        /**
         * Used only when the config has no valid MTU line.
         */
        private const val DEFAULT_MTU = 1280
        /**
         * The time window that reachable spends on one probe target before giving up on it.
         */
        private const val PROBE_TIMEOUT_MS = 5_000

        /** Сколько раз проходить по списку серверов. */
        private const val SWEEPS = 2

        /** Адреса, по которым проверяется, что сервер пропускает трафик. */
        private val PROBE_TARGETS = System.getProperty("gfi.reserveProbeTargets")?.split(',')?.map {
            it.substringBeforeLast(':') to it.substringAfterLast(':').toInt()
        } ?: listOf(
            "1.1.1.1" to 443,
            "8.8.8.8" to 443,
        )

        /** Сколько раз пробовать поднять тот же сервер после смены сети. */
        private const val NETWORK_REBUILD_RETRIES = 5

        /** Как часто опрашивать движок о рукопожатии. */
        private const val HANDSHAKE_POLL_MS = 250L

        /** Дольше рукопожатия не ждём. */
        private const val HANDSHAKE_TIMEOUT_MS = 5_000L
    }

    override val notificationText: String = "Активирован резервный канал"

    /**
     * Kept so that a failed rebuild after a network change can sweep the whole list again.
     */
    private var allConfigs: List<String> = emptyList()
    /**
     * Set only when a server passes both checks; until then onNetworkChanged does nothing.
     */
    private var activeConfig: String? = null
    private var builderFactory: (() -> VpnService.Builder)? = null
    /**
     * Holds -1 while no engine is running, and releaseEngine relies on that value.
     */
    private var handle: Int = -1
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts as an empty Runnable so that removeCallbacks always has something to cancel.
     */
    private var rebuildTunnel = Runnable { }

    override fun onStart(configs: List<String>, newBuilder: () -> VpnService.Builder) {
        // An empty list fails with IllegalArgumentException before anything is broadcast.
        require(configs.isNotEmpty()) { "Нет доступных резервных серверов" }
        builderFactory = newBuilder
        allConfigs = configs

        /** Оценка времени подбора: на каждый сервер и проход — проверки трафика плюс рукопожатие. */
        val probeSeconds = PROBE_TIMEOUT_MS * PROBE_TARGETS.size / 1000 + 5
        // With the two default targets, probeSeconds is 5000*2/1000+5 = 15, so three configs give
        // an estimate of 3*2*15 = 90 seconds.
        val estimate = configs.size * SWEEPS * probeSeconds
        sendBroadcast(
            Intent("com.dravefen.connect.TUNNEL_PROGRESS")
                .setPackage(packageName)
                .putExtra("progress", "Подбираю сервер (может занять до $estimate секунд)"),
        )

        /** Список проходится несколько раз: сервер, не ответивший в первый раз, может ответить во второй. */
        for (sweep in 1..SWEEPS) {
            configs.forEachIndexed { index, config ->
                val outcome = runCatching { tryServer(config, newBuilder()) }
                if (outcome.getOrDefault(false)) {
                    activeConfig = config
                    Log.i(tag, "reserve server ${index + 1}/${configs.size} answered on sweep $sweep")
                    sendBroadcast(
                        Intent("com.dravefen.connect.TUNNEL_PROGRESS")
                            .setPackage(packageName)
                            .putExtra("progress", null as String?),
                    )
                    return
                }
                Log.w(tag, "reserve server ${index + 1}/${configs.size}, sweep $sweep: ${outcome.exceptionOrNull()?.message ?: "сервер не ответил"}")
                /** Освобождаем движок перед следующим сервером. */
                releaseEngine()
            }
        }
        sendBroadcast(
            Intent("com.dravefen.connect.TUNNEL_PROGRESS")
                .setPackage(packageName)
                .putExtra("progress", null as String?),
        )
        // Throws IllegalStateException once every config has failed on every sweep.
        error("Резервные серверы не отвечают — попробуйте позже")
    }

    override fun onNetworkChanged(network: Network) {
        val config = activeConfig ?: return
        val factory = builderFactory ?: return
        // Cancels a pending rebuild, so a burst of changes produces only one rebuild, 1.5 s after
        // the last change.
        mainHandler.removeCallbacks(rebuildTunnel)
        rebuildTunnel = Runnable { runOnWorker { rebuildOnNewNetwork(config, factory) } }
        /** Ждём, пока смена сети утихнет. */
        mainHandler.postDelayed(rebuildTunnel, 1_500)
    }

    override fun onTeardown() {
        mainHandler.removeCallbacks(rebuildTunnel)
        releaseEngine()
    }

    private fun rebuildOnNewNetwork(
        config: String,
        newBuilder: () -> VpnService.Builder,
        attempt: Int = 0,
    ) {
        // The old engine must be stopped before tryServer assigns a new handle.
        releaseEngine()
        if (runCatching { tryServer(config, newBuilder()) }.getOrDefault(false)) {
            Log.i(tag, "резервный канал поднят заново после смены сети")
            return
        }

        /** Прежде чем перебирать все серверы, несколько раз повторяем попытку с тем же. */
        if (attempt < NETWORK_REBUILD_RETRIES) {
            Log.w(tag, "не поднялся после смены сети, попытка ${attempt + 1}")
            // Kept in rebuildTunnel, so a teardown or a later network change cancels it.
            rebuildTunnel = Runnable { runOnWorker { rebuildOnNewNetwork(config, newBuilder, attempt + 1) } }
            mainHandler.postDelayed(rebuildTunnel, 3_000L)
            return
        }

        Log.w(tag, "сервер не вернулся, перебираю остальные")
        // The last attempt's engine still runs, and tryServer in onStart overwrites handle.
        releaseEngine()
        // onStart may pick a different server and overwrite activeConfig. Its failure is turned
        // into a stored error message instead of being thrown from the worker.
        runCatching { onStart(allConfigs, newBuilder) }
            .onFailure {
                Log.e(tag, "резерв не восстановлен: ${it.message}")
                VpnController.lastError = "Не удалось восстановить резервный канал после смены сети"
            }
    }

    /**
     * Защищает сокеты движка от маршрутизации в собственный туннель,
     * дожидаясь, пока движок их откроет.
     */
    private fun protectEngineSockets() {
        // Polls at most 40 times with 50 ms between tries, which is about two seconds for the
        // engine to open its sockets.
        repeat(40) {
            val v4 = GoBackend.awgGetSocketV4(handle)
            val v6 = GoBackend.awgGetSocketV6(handle)
            // The IPv6 socket is protected whenever it exists, but its result does not end the
            // loop.
            if (v6 >= 0) protect(v6)
            /** Успех засчитывается только по сокету IPv4. */
            if (v4 >= 0 && protect(v4)) return
            Thread.sleep(50)
        }
        error("Не удалось защитить сокет резервного канала")
    }

    /** Пытается соединиться с host:port, пока не истечёт PROBE_TIMEOUT_MS. */
    private fun reachable(host: String, port: Int): Boolean {
        val deadline = System.currentTimeMillis() + PROBE_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            val ok = runCatching {
                val started = System.currentTimeMillis()
                /** Таймаут — остаток времени, но не меньше 250 мс. */
                Socket().use { it.connect(InetSocketAddress(host, port), ((deadline - started).toInt()).coerceAtLeast(250)) }
                true
            }.getOrDefault(false)
            if (ok) return true
            // Waits between failed connects so that refused connections do not spin the loop.
            Thread.sleep(250)
        }
        return false
    }

    /**
     * true — сервер ответил и пропускает трафик.
     * false — не ответил, стоит пробовать следующий.
     * Исключение — конфигурация не подходит или канал не поднялся.
     */
    private fun tryServer(config: String, builder: VpnService.Builder): Boolean {
        val addresses = mutableListOf<String>()
        val dns = mutableListOf<String>()
        val allowed = mutableListOf<String>()
        val peerSettings = mutableListOf<String>()
        val uapiLines = mutableListOf<String>()
        var mtu: Int? = null

        var currentSection = ""
        // Parsing follows an INI layout: text after '#' is dropped, section names and keys are
        // lowercased, and lines with an empty value are skipped.
        config.lineSequence().forEach { raw ->
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) return@forEach
            if (line.startsWith("[")) {
                currentSection = line.trim('[', ']').lowercase(Locale.ROOT)
                return@forEach
            }
            val key = line.substringBefore('=').trim().lowercase(Locale.ROOT)
            // Only the first '=' splits the line, so "PrivateKey = abc=" gives the key
            // "privatekey" and the value "abc=".
            val value = line.substringAfter('=').trim()
            if (value.isEmpty()) return@forEach

            // Keys outside the interface and peer sections, and unknown keys inside them, are
            // ignored.
            when (currentSection) {
                "interface" -> when {
                    key == "privatekey" -> uapiLines += "private_key=${toHexKey(value)}"
                    key == "listenport" -> uapiLines += "listen_port=$value"
                    key == "address" -> addresses += value.split(",").map { it.trim() }
                    key == "dns" -> dns += value.split(",").map { it.trim() }
                    key == "mtu" -> mtu = value.toIntOrNull()
                    key in WireGuardConfig.AMNEZIA_KEYS -> uapiLines += "$key=$value"
                }
                "peer" -> when (key) {
                    "publickey" -> peerSettings += "public_key=${toHexKey(value)}"
                    "presharedkey" -> peerSettings += "preshared_key=${toHexKey(value)}"
                    "allowedips" -> value.split(",").map { it.trim() }.onEach {
                        allowed += it
                        peerSettings += "allowed_ip=$it"
                    }
                    "endpoint" -> {
                        // The port is split at the last colon, so "[2001:db8::1]:51820" yields the
                        // address "2001:db8::1" and the port "51820", and the address is bracketed
                        // again after resolving.
                        val portSep = value.lastIndexOf(':')
                        peerSettings += if (portSep >= 0) {
                            val addr = value.substring(0, portSep).trim('[', ']')
                            val resolved = try {
                                InetAddress.getByName(addr).hostAddress ?: addr
                            } catch (e: Exception) {
                                // A failed name lookup makes this server throw, and onStart moves
                                // on to the next one.
                                throw IllegalStateException("Не удалось найти резервный сервер ($addr)", e)
                            }
                            val port = value.substring(portSep + 1)
                            if (resolved.contains(':')) "endpoint=[$resolved]:$port" else "endpoint=$resolved:$port"
                        } else {
                            "endpoint=$value"
                        }
                    }
                    "persistentkeepalive" -> peerSettings += "persistent_keepalive_interval=$value"
                }
            }
        }

        require(uapiLines.any { it.startsWith("private_key=") }) {
            "В конфигурации резервного канала нет приватного ключа"
        }
        require(peerSettings.any { it.startsWith("public_key=") }) {
            "В конфигурации резервного канала нет сервера"
        }
        // Peer lines are placed after the interface lines because UAPI reads the lines after
        // public_key as settings of that peer.
        uapiLines += peerSettings

        val uapi = uapiLines.joinToString("\n", postfix = "\n")
        // A config without AllowedIPs routes all IPv4 traffic through the tunnel.
        val routes = allowed.ifEmpty { listOf("0.0.0.0/0") }
        val wg = WireGuardConfig(addresses, dns, mtu, routes, uapi)

        builder.setMtu(mtu ?: DEFAULT_MTU)
        addresses.forEach { cidr ->
            val (a, p) = splitCidr(cidr)
            builder.addAddress(a, p)
        }
        wg.dnsServers.forEach(builder::addDnsServer)

        /** Прямые сети исключаются из IPv4-маршрутов туннеля. */
        wg.allowedIps.forEach { cidr ->
            if (!cidr.contains(':') && directNetworks.isNotEmpty()) {
                val network = TunnelRoutes.parseNetwork(cidr)
                    ?: throw IllegalArgumentException("Некорректный маршрут IPv4")
                val exclusions = directNetworks.map {
                    TunnelRoutes.parseNetwork(it) ?: throw IllegalArgumentException("Некорректное исключение")
                }.toSet()
                val safe = mutableListOf<TunnelRoutes.Route>()
                // Fills safe with the sub-routes that cover this network without the excluded
                // ones.
                TunnelRoutes.split(network.base, network.prefix, exclusions, safe)
                safe.forEach { builder.addRoute(it.address, it.prefixLength) }
            } else {
                val (a, p) = splitCidr(cidr)
                builder.addRoute(a, p)
            }
        }

        val descriptor = builder.establish()
            ?: error("Система отклонила создание защищённого подключения")

        // detachFd hands ownership of the descriptor to the engine, so this code never closes it.
        handle = GoBackend.awgTurnOn(INTERFACE_NAME, descriptor.detachFd(), wg.uapi)
        if (handle < 0) error("Не удалось запустить резервный канал")
        // If this throws, handle already points at a running engine, and the caller's
        // releaseEngine stops it.
        protectEngineSockets()

        /** Без рукопожатия сервер считается не ответившим. */
        if (!awaitHandshake()) return false

        /** Сервер может ответить на рукопожатие, но не пропускать трафик. */
        if (!carriesTraffic()) {
            Log.w(tag, "сервер соединился, но не пропускает трафик")
            return false
        }

        // Reached only after both checks pass.
        watchNetworkChanges()
        return true
    }

    /** Ждёт, пока в статистике движка появится ненулевое время рукопожатия. */
    private fun awaitHandshake(): Boolean {
        val deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            // If reading the config fails, the stats count as empty and the poll simply repeats.
            val stats = runCatching { GoBackend.awgGetConfig(handle) }.getOrNull().orEmpty()
            val answered = stats.lineSequence()
                .filter { "last_handshake_time_sec" in it || "last_handshake_time_nsec" in it }
                .any { it.substringAfter('=').toLongOrNull()?.let { sec -> sec > 0L } == true }
            if (answered) return true
            // With these constants there are about 20 polls before the five-second timeout.
            Thread.sleep(HANDSHAKE_POLL_MS)
        }
        return false
    }

    /** Проверяет, доступен ли через туннель хотя бы один из PROBE_TARGETS. */
    private fun carriesTraffic(): Boolean {
        // Targets are tried in order, each for up to PROBE_TIMEOUT_MS, so the default two targets
        // can take about ten seconds.
        PROBE_TARGETS.forEach { (host, port) ->
            if (reachable(host, port)) {
                Log.i(tag, "сервер пропускает трафик (проверено на $host)")
                return true
            }
        }
        return false
    }

    private fun releaseEngine() {
        if (handle < 0) return
        // Errors from turning the engine off are ignored, and the handle is reset anyway, so
        // repeated calls are harmless.
        runCatching { GoBackend.awgTurnOff(handle) }
        handle = -1
    }
}
