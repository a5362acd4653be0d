/*
 * Runs the device VPN: it starts an Xray engine, optionally fronted by a local Sollalia listener,
 * then builds the system tunnel and runs a native tun2socks bridge thread that carries tunnel
 * traffic to a local socks port. onStart resolves and route-excludes the Sollalia servers, picks a
 * working personal config or applies the company policy, and probes the channel before calling
 * establish(). Later, network changes and a periodic timer post tasks on a main-looper handler
 * that restart the engine or sweep personal profiles, reusing activeConfig, which still holds the
 * Sollalia port placeholder. onTeardown sets stopping first so the bridge thread and pending
 * restarts stand down before the engines stop.
 */
package com.dravefen.connect.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import com.dravefen.connect.model.CorporatePolicy
import com.dravefen.connect.personal.PersonalProfilesStore
import java.io.File
import java.util.UUID
import renreNo.RenreNo
import org.json.JSONObject
import sollalia.Sollalia

class DraveFenService : BaseTunnelService() {

    /**
     * Holds the running config with __SOLLALIA_PORT__ still unreplaced; network restarts
     * substitute a fresh port into it, and null makes restartEngineForNewNetwork return at once.
     */
    private var activeConfig: String? = null
    /**
     * A bridge retry replaces this from inside the old thread; switchInPlace treats null as no
     * running tunnel.
     */
    private var tunnelThread: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because the bridge thread reads it; it is true only while onTeardown runs, so a
     * bridge exit or a queued restart during teardown does not start anything again.
     */
    @Volatile private var stopping = false
    /**
     * Comma-joined Sollalia server specs built in onStart; restarts reuse them and fall back to
     * the built-in entries when this is null.
     */
    private var activeSollaliaServers: String? = null
    /**
     * Records whether the tunnel was built with Sollalia route exclusions, so switchInPlace can
     * refuse a change of channel kind.
     */
    private var establishedWithSollalia = false
    override val notificationText = "Соединение защищено"

    /**
     * Only scheduled on the main looper; the restart itself is handed to runOnWorker.
     */
    private val restartEngine = Runnable { runOnWorker { restartEngineForNewNetwork(0) } }

    /**
     * Periodic check: probe first, sweep profiles only if the probe fails.
     */
    private val checkPersonalAuto = Runnable { runOnWorker { verifyPersonalAuto(false) } }

    /**
     * Network-change variant that sweeps at once without probing the old path.
     */
    private val restartPersonalAuto = Runnable { runOnWorker { verifyPersonalAuto(true) } }

    private var personalActiveId: String? = null
    /**
     * Consecutive sweeps that found no working profile; the third one stops the service.
     */
    private var personalFailedSweeps = 0

    /**
     * Debounces network changes: each change cancels every queued restart or check and posts one
     * new task 1.5 s later. Example: changes at 0 ms and 800 ms leave a single restart at 2300 ms.
     */
    override fun onNetworkChanged(network: Network) {
        mainHandler.removeCallbacks(restartEngine)
        mainHandler.removeCallbacks(checkPersonalAuto)
        mainHandler.removeCallbacks(restartPersonalAuto)
        if (personalAutoEnabled) {
            mainHandler.postDelayed(restartPersonalAuto, 1500)
        } else {
            mainHandler.postDelayed(restartEngine, 1500)
        }
    }

    override fun onStart(configs: List<String>, newBuilder: () -> VpnService.Builder) {
        // Outside personal mode only the first config is used; an empty list fails before anything
        // is started.
        val config = configs.firstOrNull() ?: throw IllegalStateException("Нет конфигурации подключения")
        val builder = newBuilder()

        val key = sollaliaKey
        establishedWithSollalia = key != null
        var sollaliaServers: List<String> = emptyList()
        if (key != null) {
            // Resolve the Sollalia hosts through a physical network, not through a VPN.
            val physical = getSystemService(ConnectivityManager::class.java)?.let { cm ->
                cm.allNetworks.firstOrNull { net ->
                    val caps = cm.getNetworkCapabilities(net)
                    // Takes the first network with internet that is not a VPN, so the lookups do
                    // not go through this or another tunnel.
                    caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                }
            }
            if (physical == null) {
                Log.w("SollaliaResolver", "нет физической сети — резолв пропущен, будут зашитые адреса")
            } else {
                // A failed lookup leaves any earlier cached address untouched, and a cache miss
                // later falls back to the built-in ip.
                SollaliaEntries.all.forEach { e ->
                    runCatching { physical.getAllByName(e.host).firstOrNull()?.hostAddress }
                        .getOrNull()?.let { SollaliaResolver.cache[e.host] = it }
                }
            }
            // Each entry yields its address and a spec of the form <ip>:8443@<pub>@<host>, with
            // the host kept as SNI even when the ip came from the cache.
            val resolved = SollaliaEntries.all.map { e ->
                val sni = e.host
                val ip = SollaliaResolver.cache[sni] ?: e.ip
                ip to "$ip:8443@${e.pub}@$sni"
            }
            activeSollaliaServers = resolved.joinToString(",") { it.second }
            // Both resolved and built-in addresses are excluded from the default route, so traffic
            // to a server reached by either stays outside the tunnel.
            sollaliaServers = (resolved.map { it.first } + SollaliaEntries.all.map { it.ip }).distinct()
        } else {
            activeSollaliaServers = null
        }

        XrayEngine.prepareAssets(this)
        // Engine sockets are passed to VpnService.protect so they bypass the VPN once it is up.
        XrayEngine.registerSocketProtector { protect(it) }

        sendBroadcast(
            Intent("com.dravefen.connect.TUNNEL_PROGRESS").setPackage(packageName)
                .putExtra("progress", "Запускаю защищённое соединение"),
        )
        val bridged: String
        // Candidates are tried in list order: each runs Xray alone, is probed on the personal
        // port, and Xray is stopped whether or not it worked, so the winner is started again below
        // with the tun bridge.
        if (personalConnection) {
            var chosen: String? = null
            for ((index, personal) in configs.withIndex()) {
                // Cancellation is checked between candidates and is also passed into each probe.
                if (stopRequested) throw IllegalStateException("Подключение отменено")
                sendBroadcast(
                    Intent("com.dravefen.connect.TUNNEL_PROGRESS").setPackage(packageName)
                        .putExtra("progress", "Проверяю свои серверы"),
                )
                // Any exception from start or the probe counts as a failed candidate.
                val ok = runCatching {
                    XrayEngine.start(personal)
                    ChannelProbe.carriesTraffic(PERSONAL_PROBE_PORT) { stopRequested }
                }.getOrDefault(false)
                runCatching {
                    RenreNo.invoke(JSONObject().put("apiVersion", 1).put("method", "stopXray").toString())
                }
                if (ok) {
                    chosen = personal
                    // The index maps configs to personalProfileIds; a shorter id list gives null.
                    personalActiveId = personalProfileIds.getOrNull(index)
                    break
                }
            }
            val working = chosen ?: throw IllegalStateException(
                "Свои серверы не отвечают — проверьте настройки",
            )
            bridged = TunInbound.bridge(working, directEntries)
            try {
                XrayEngine.start(bridged)
            } catch (e: Exception) {
                // The cause is replaced by a fixed user-facing message.
                throw IllegalStateException("Не удалось запустить свой сервер")
            }
        } else {
            // The company policy is applied while the Sollalia port is still a placeholder.
            bridged = applyCompanyPolicy(TunInbound.bridge(config, directEntries))
            val xrayConfig = if (key != null) {
                val addr = Sollalia.start(key, activeSollaliaServers!!, "h2", "leastload", "127.0.0.1:0")
                val port = addr.substringAfterLast(':').toIntOrNull()
                    ?: error("Sollalia вернул непонятный адрес: $addr")
                Log.i("SollaliaEngine", "sollalia up on $addr")
                bridged.withSollaliaPort(port)
            } else bridged
            XrayEngine.start(xrayConfig)
        }
        // This stores the config with the placeholder still in it, so each restart can put in the
        // port of the new Sollalia listener.
        activeConfig = bridged

        if (key != null) {
            sendBroadcast(
                Intent("com.dravefen.connect.TUNNEL_PROGRESS").setPackage(packageName)
                    .putExtra("progress", "Проверяю, что трафик идёт"),
            )
            // The probe runs before establish(), so a Sollalia channel that carries nothing fails
            // before the system VPN comes up.
            if (!ChannelProbe.carriesTraffic(SOCKS_PORT) { stopRequested }) {
                throw IllegalStateException(
                    "Sollalia не отвечает — попробуйте основной канал или резерв",
                )
            }
        }

        sendBroadcast(
            Intent("com.dravefen.connect.TUNNEL_PROGRESS").setPackage(packageName)
                .putExtra("progress", "Настраиваю сетевое подключение"),
        )
        // The tunnel is a /30 on TUN_ADDRESS, with the same MTU the bridge config declares.
        builder
            .setMtu(MTU)
            .addAddress(TUN_ADDRESS, TUN_PREFIX)
        addDefaultRoute(builder, sollaliaServers + directNetworks)
        // establish() returns null when the system refuses, for example when the app is no longer
        // prepared as the VPN.
        val pfd = builder.addDnsServer(DNS).establish()
            ?: throw IllegalStateException("Система отклонила создание защищённого подключения")
        // Set before the bridge starts; verifyPersonalAuto and switchInPlace treat null as not
        // connected.
        tunInterface = pfd
        startBridge(pfd)
        watchNetworkChanges()
        // Auto mode starts with a zero failure count and schedules its first check one interval
        // after connecting.
        if (personalAutoEnabled) {
            personalFailedSweeps = 0
            mainHandler.removeCallbacks(checkPersonalAuto)
            mainHandler.postDelayed(checkPersonalAuto, PERSONAL_VERIFY_INTERVAL_MS)
        }
    }

    private fun addDefaultRoute(builder: VpnService.Builder, excluded: List<String>) {
        for (route in TunnelRoutes.defaultRouteExcluding(excluded)) {
            builder.addRoute(route.address, route.prefixLength)
        }
    }

    /**
     * Returns the config unchanged when there is no policy or the policy is empty. An unparsable
     * policy throws IllegalStateException and any later failure becomes IllegalArgumentException,
     * so the connection fails instead of running without the policy.
     */
    private fun applyCompanyPolicy(config: String): String {
        val policyJson = policyJson ?: return config
        val policy = runCatching {
            // The raw policy is wrapped under a "policy" key before parsing.
            CorporatePolicy.parse(JSONObject().put("policy", JSONObject(policyJson)))
        }.getOrNull() ?: throw IllegalStateException("Не удалось применить правила компании")
        if (!policy.hasAnything) return config

        var blockGeosite: List<String> = policy.blockGeosite
        if (blockGeosite.isNotEmpty()) {
            // Keep only the categories that Xray accepts with the bundled geosite file.
            val probe = File(cacheDir, "geoprobe.json")
            val known = ArrayList<String>()
            for (code in blockGeosite) {
                // A minimal config whose only rule blocks this category; if testXray accepts it,
                // the category exists in the bundled file.
                val probeConfig = """
                {"inbounds":[{"tag":"i","listen":"127.0.0.1","port":1,"protocol":"socks"}],
                 "outbounds":[{"tag":"block","protocol":"blackhole"}],
                 "routing":{"rules":[{"type":"field","domain":[${JSONObject.quote(code)}],"outboundTag":"block"}]}}
            """.trimIndent()
                val ok = runCatching {
                    probe.writeBytes(probeConfig.toByteArray(Charsets.UTF_8))
                    val request = JSONObject().put("apiVersion", 1).put("method", "testXray")
                        .put("payload", JSONObject().put("configPath", probe.absolutePath))
                    // A missing or false success field, or any exception, drops the category.
                    JSONObject(RenreNo.invoke(request.toString())).optBoolean("success")
                }.getOrDefault(false)
                if (ok) known.add(code)
            }
            runCatching { probe.delete() }
            // Example: blocking [a, b] where only a passes leaves known = [a], logs b and applies
            // only a.
            val skipped = blockGeosite - known.toSet()
            if (skipped.isNotEmpty()) {
                Log.w(
                    "XrayEngine",
                    "политика: категорий нет в файле категорий и они пропущены: ${skipped.joinToString()}" +
                        ". Эти запросы всё равно режет резолвер компании",
                )
            }
            blockGeosite = known
        }

        try {
            // The unquoted port placeholder is not valid JSON, so it is swapped for a unique string while the config is edited.
            val hasPort = config.contains("__SOLLALIA_PORT__")
            val marker = "gfi-port-" + UUID.randomUUID()
            if (hasPort) {
                // The placeholder must occur exactly once and only as a "port" value followed by a
                // comma or closing brace, so quoting it touches nothing else.
                require(config.indexOf("__SOLLALIA_PORT__") == config.lastIndexOf("__SOLLALIA_PORT__"))
                require(
                    Regex("\\\"port\\\"\\s*:\\s*__SOLLALIA_PORT__(?=\\s*[,}])").findAll(config).count() == 1,
                )
                // The random marker must not already be in the config, or the restore step could
                // replace the wrong text.
                require(!config.contains(marker))
            }
            // For example, "port": __SOLLALIA_PORT__ becomes "port": "gfi-port-<uuid>", which
            // JSONObject can parse.
            val source = if (hasPort) config.replace("__SOLLALIA_PORT__", "\"$marker\"") else config
            val json = JSONObject(source)
            // DNS and routing are edited on the parsed tree; blocked categories come from the
            // probed list, not the raw policy.
            PolicyApplier.applyDns(json, policy)
            PolicyApplier.applyRules(json, policy, blockGeosite)
            var result = json.toString()
            if (hasPort) {
                val quoted = "\"$marker\""
                // After re-serialising, the quoted marker must still appear exactly once before it
                // is turned back into the bare placeholder.
                require(result.indexOf(quoted) >= 0 && result.indexOf(quoted) == result.lastIndexOf(quoted))
                result = result.replace(quoted, "__SOLLALIA_PORT__")
            }
            return result
        } catch (e: Exception) {
            // The original cause is dropped; callers see only this message.
            throw IllegalArgumentException("Не удалось применить корпоративную политику")
        }
    }

    /**
     * Returns at once unless auto mode is on, a personal tunnel is up and no stop is under way. It
     * cancels the queued check so only one stays pending, and reschedules itself after each run
     * that neither stops the service nor sees a stop request.
     */
    private fun verifyPersonalAuto(forceSweep: Boolean = false) {
        if (!personalAutoEnabled || !personalConnection || tunInterface == null ||
            this.stopRequested || stopping
        ) return
        mainHandler.removeCallbacks(checkPersonalAuto)
        // A corporate account ends the personal tunnel immediately.
        if (corporateKnown()) {
            VpnController.lastError = "Свои серверы недоступны для корпоративной учётной записи"
            stopSelf()
            return
        }
        // A passing probe resets the failure count; a forced sweep skips the probe.
        if (!forceSweep && ChannelProbe.carriesTraffic(PERSONAL_PROBE_PORT) { stopRequested }) {
            personalFailedSweeps = 0
        } else if (!stopRequested) {
            // Profiles opted into auto are shuffled; a load failure gives an empty list, which
            // counts as a failed sweep.
            val candidates = runCatching {
                PersonalProfilesStore(this).load()
                    .filter { it.includeInAuto }
                    .toMutableList()
                    .apply { shuffle() }
            }.getOrDefault(emptyList())
            // Counted as a failed sweep unless some candidate works.
            var sweeps = personalFailedSweeps + 1
            // sortedBy on a Boolean is stable and puts false first, so the shuffled order is kept
            // and the current profile is tried last.
            for (p in candidates.sortedBy { it.id == personalActiveId }) {
                if (stopRequested || stopping || corporateKnown()) break
                XrayEngine.stopIgnoringErrors()
                val config = runCatching {
                    val bridged = TunInbound.bridge(p.toXrayConfig(), directEntries)
                    XrayEngine.start(bridged)
                    bridged.takeIf { ChannelProbe.carriesTraffic(PERSONAL_PROBE_PORT) { stopRequested } }
                }.getOrNull()
                // A working candidate is left running and becomes the config that network restarts
                // reuse.
                if (config != null) {
                    activeConfig = config
                    personalActiveId = p.id
                    sweeps = 0
                    break
                }
            }
            personalFailedSweeps = sweeps
        }
        // Three consecutive failed sweeps end the service, about three minutes at the 60 s
        // interval. Example: count 2, the next sweep finds nothing, count becomes 3, the service
        // stops.
        if (!stopRequested && !stopping && personalFailedSweeps >= 3) {
            VpnController.lastError = "Свои серверы не отвечают — проверьте их настройки и подключитесь снова"
            VpnController.reportProgress(this)
            VpnController.broadcast(this, false)
            stopSelf()
        } else if (!stopRequested && !stopping) {
            mainHandler.postDelayed(checkPersonalAuto, PERSONAL_VERIFY_INTERVAL_MS)
        }
    }

    /**
     * Stops Xray and Sollalia, starts Sollalia on a new ephemeral port substituted into
     * activeConfig, then restarts Xray. On failure it retries every 2 s on a worker up to
     * NETWORK_RESTART_RETRIES times after the first try, 16 attempts in all, then only records
     * lastError and leaves the tunnel up.
     */
    private fun restartEngineForNewNetwork(attempt: Int = 0) {
        val config = activeConfig ?: return
        if (stopping) return

        runCatching {
            XrayEngine.stopIgnoringErrors()
            val key = sollaliaKey
            if (key != null) {
                // A failing Sollalia stop is only logged so the restart continues.
                runCatching { Sollalia.stop() }.onFailure { Log.w("SollaliaEngine", "sollalia stop: ${it.message}") }
            }
            XrayEngine.registerSocketProtector { protect(it) }
            // Falls back to the built-in addresses when onStart built no server list.
            val servers = activeSollaliaServers ?: SollaliaEntries.all.joinToString(",") {
                "${it.ip}:8443@${it.pub}@${it.host}"
            }
            val newConfig = if (key != null) {
                val addr = Sollalia.start(key, servers, "h2", "leastload", "127.0.0.1:0")
                val port = addr.substringAfterLast(':').toIntOrNull()
                    ?: error("Sollalia вернул непонятный адрес: $addr")
                Log.i("SollaliaEngine", "sollalia up on $addr")
                config.withSollaliaPort(port)
            } else config
            XrayEngine.start(newConfig)
        }.onSuccess {
            Log.i(tag, "движок перезапущен после смены сети")
        }.onFailure { e ->
            if (attempt < NETWORK_RESTART_RETRIES) {
                if (personalConnection) {
                    Log.w(tag, "личное подключение не восстановилось, попытка ${attempt + 1}")
                } else {
                    Log.w(tag, "перезапуск не удался (${e.message}), попытка ${attempt + 1}")
                }
                mainHandler.postDelayed({
                    runOnWorker { restartEngineForNewNetwork(attempt + 1) }
                }, 2000)
            } else {
                if (personalConnection) {
                    Log.e(tag, "личное подключение не восстановилось после смены сети")
                } else {
                    Log.e(tag, "перезапуск после смены сети не удался: ${e.message}")
                }
                VpnController.lastError = "Не удалось восстановить соединение после смены сети"
            }
        }
    }
    /**
     * Runs the native tun2socks bridge on its own thread over the tunnel fd. When the native call
     * returns outside teardown, it waits 2 s and starts a new thread with retry+1; the count never
     * resets, so three bridge exits are recovered and the fourth stops the service.
     */
    private fun startBridge(fd: ParcelFileDescriptor, retry: Int = 0) {
        val write = fd.fd
        val cfg = """
        tunnel:
          name: gfi
          mtu: $MTU
          ipv4: $TUN_ADDRESS
          icmp: 'off'
        socks5:
          port: $SOCKS_PORT
          address: 127.0.0.1
          udp: 'udp'
        misc:
          log-level: warn
          task-stack-size: 20480
    """.trimIndent()
        val thread = Thread({
            val rc = HevTunnel.nativeRun(cfg, write)
            Log.i(tag, "hev-socks5-tunnel returned $rc")
            // A return caused by teardown's nativeQuit ends the thread without a retry.
            if (stopping) return@Thread

            if (retry < BRIDGE_RETRIES) {
                Log.w(tag, "мост упал, поднимаю заново (попытка ${retry + 1})")
                runCatching { Thread.sleep(2000) }
                if (stopping) return@Thread

                runCatching { HevTunnel.nativeQuit() }
                startBridge(fd, retry + 1)
            } else {
                VpnController.lastError = "Туннель неожиданно остановился"
                stopSelf()
            }
        }, "gfi-tun2socks").also { it.start() }
        tunnelThread = thread
    }

    /**
     * Order matters: stopping goes true first so the bridge thread and restarts give up, queued
     * tasks are removed, the bridge is quit and joined for up to 2 s, then Xray and Sollalia stop.
     * stopping is cleared at the end so a later start works normally.
     */
    override fun onTeardown() {
        stopping = true
        mainHandler.removeCallbacks(restartEngine)
        mainHandler.removeCallbacks(checkPersonalAuto)
        mainHandler.removeCallbacks(restartPersonalAuto)
        // A pending retry of a failed network restart too.
        mainHandler.removeCallbacksAndMessages(null)
        // nativeQuit is sent only when a bridge thread exists.
        if (tunnelThread != null) runCatching { HevTunnel.nativeQuit() }
        runCatching { tunnelThread?.join(2000) }
        tunnelThread = null
        runCatching {
            RenreNo.invoke(JSONObject().put("apiVersion", 1).put("method", "stopXray").toString())
        }
        runCatching { Sollalia.stop() }.onFailure { Log.w("SollaliaEngine", "sollalia stop: ${it.message}") }
        stopping = false
    }

    /**
     * Returns false when no tunnel is running, the list is empty, the Sollalia mode differs from
     * establishedWithSollalia, or a start fails. Policy errors and a failed Sollalia probe are
     * thrown to the caller instead, since they happen outside runCatching or inside onSuccess.
     */
    override fun switchInPlace(configs: List<String>): Boolean {
        if (tunnelThread == null || tunInterface == null) return false
        val first = configs.firstOrNull() ?: return false
        val prepared = applyCompanyPolicy(TunInbound.bridge(first, directEntries))
        val newKey = sollaliaKey
        // The Sollalia route exclusions are set only when the tunnel is built, so moving to or from
        // Sollalia needs a rebuild.
        if ((newKey != null) != establishedWithSollalia) {
            Log.i(tag, "смена рода канала — короткой дорогой нельзя, нужна пересборка")
            return false
        }
        return runCatching {
            XrayEngine.stopIgnoringErrors()
            if (newKey != null) {
                runCatching { Sollalia.stop() }.onFailure { Log.w("SollaliaEngine", "sollalia stop: ${it.message}") }
            }
            // Stored with the placeholder, so later network restarts can insert a new port.
            activeConfig = prepared
            XrayEngine.registerSocketProtector { protect(it) }
            val servers = activeSollaliaServers ?: SollaliaEntries.all.joinToString(",") {
                "${it.ip}:8443@${it.pub}@${it.host}"
            }
            val toRun = if (newKey != null) {
                val addr = Sollalia.start(newKey, servers, "h2", "leastload", "127.0.0.1:0")
                val port = addr.substringAfterLast(':').toIntOrNull()
                    ?: error("Sollalia вернул непонятный адрес: $addr")
                Log.i("SollaliaEngine", "sollalia up on $addr")
                prepared.withSollaliaPort(port)
            } else prepared
            XrayEngine.start(toRun)
            Log.i(tag, "движок перезапущен без пересборки туннеля")
        }.onSuccess {
            if (newKey != null) {
                if (!ChannelProbe.carriesTraffic(SOCKS_PORT) { stopRequested }) {
                    throw IllegalStateException(
                        "Sollalia не отвечает — попробуйте основной канал или резерв",
                    )
                }
            }
        }.isSuccess
    }

    /**
     * Replaces every placeholder; with 40123, "port": __SOLLALIA_PORT__ becomes "port": 40123.
     */
    private fun String.withSollaliaPort(port: Int): String = replace("__SOLLALIA_PORT__", port.toString())

    private companion object {
        // Bridge restarts allowed per tunnel before the service stops.
        const val BRIDGE_RETRIES = 3
        const val DNS = "1.1.1.1"
        // Shared by the builder and the bridge config.
        const val MTU = 8500
        // Retries after the first network restart attempt, 2 s apart.
        const val NETWORK_RESTART_RETRIES = 15
        // Local port probed to check that a personal config carries traffic.
        const val PERSONAL_PROBE_PORT = 10809
        const val PERSONAL_VERIFY_INTERVAL_MS = 60000L
        // Socks port the bridge sends to and the Sollalia probe checks.
        const val SOCKS_PORT = 10808
        const val TUN_ADDRESS = "172.19.0.1"
        // Gives a /30 around TUN_ADDRESS.
        const val TUN_PREFIX = 30
    }
}
