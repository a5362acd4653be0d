package com.dravefen.connect.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * Общий диспетчер двух служб — основной и резервной.
 *
 * Пользователь работает с одной кнопкой; диспетчер решает, какую из служб поднимать, и передаёт
 * ей уже готовые конфиги.
 *
 * Статусы обрамлены счётчиком смены, чтобы подписчики получали каждую смену статуса, даже если
 * тот же статус приходит повторно.
 */
object VpnController {

    /**
     * With Main.immediate, a launch made from the main thread runs at once until its first
     * suspension, so the STOP to the other service goes out right away.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var pendingChannel: VpnChannel? = null
    var handover: Job? = null

    /** Имя класса службы текущего канала. */
    @Volatile
    var currentChannelService: String? = null
    @Volatile
    var stoppedBySystem = false

    /**
     * Причина последнего отказа запуска — чтобы UI показал человеку её текст, а не молча вернул
     * в покой. Сбрасывается при каждом принятом запуске.
     */
    @Volatile
    var lastError: String? = null

    /** Проверка того, что поднятый канал действительно несёт трафик. */
    private var mainChannelCheck: Job? = null

    // Параметры последнего запуска — по ним решается, нужно ли поднимать службу заново.
    private var lastDirectNetworks: List<String>? = null
    private var lastStartedPersonal: Boolean? = null

    /**
     * Поднят ли основной или личный канал. Для таких каналов после подключения проверяется,
     * что через туннель действительно проходит трафик.
     */
    @Volatile
    private var lastStartedChannelWasMain: Boolean = false
    /** Для основного канала — был ли передан ключ Sollalia; null для остальных каналов. */
    @Volatile
    private var lastStartedSollalia: Boolean? = null

    /**
     * The stamp makes every pair distinct, so the StateFlow emits even when the same status is set
     * again; StateFlow drops values equal to the current one.
     */
    private val _status = MutableStateFlow(VpnStatus.DISCONNECTED to 0L)
    private var statusStamp = 0L

    /** Статус без метки: каждая смена доходит до подписчиков, даже если статус повторился. */
    val status: Flow<VpnStatus> = _status.map { it.first }

    /**
     * Если канал поднялся, но не нёс трафика — тут появляется предупреждение для UI.
     * Очищается, когда канал ожил, или при смене статуса.
     */
    private val _channelWarning = MutableStateFlow<String?>(null)
    val channelWarning: StateFlow<String?> = _channelWarning.asStateFlow()

    /** Прогресс подключения для UI. */
    internal val _progress = MutableStateFlow<String?>(null)
    val progress: StateFlow<String?> = _progress.asStateFlow()

    /** Просьба UI открыть системное окно «разрешить VPN». */
    internal val _permissionRequests = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    val permissionRequests: Flow<Intent> = _permissionRequests.map { it }

    fun launch(context: Context, channel: VpnChannel) {
        val onMain = channel is VpnChannel.Main
        val (protocolEntries, corporate) = when (channel) {
            is VpnChannel.Main -> channel.directRoutes to channel.corporate
            is VpnChannel.Reserve -> channel.directRoutes to channel.corporate
            is VpnChannel.Personal -> channel.directRoutes to channel.corporate
        }
        // Запуск допускается только если канал умеет применить все переданные маршруты; иначе
        // подключение не начинается, а прежний VPN не снимается.
        try {
            val maxDirectSelectors = 100
            val maxDirectNetworks = 1024
            require(
                protocolEntries.entries.size <= maxDirectSelectors &&
                    protocolEntries.networks.size <= maxDirectNetworks,
            )
            val entries = protocolEntries.entries.map { DirectRouteResolver.parse(it) }
            // Корпоративный запуск не принимает прямых маршрутов.
            require(!corporate || (entries.isEmpty() && protocolEntries.networks.isEmpty()))
            // Основной канал с политикой не принимает прямых элементов.
            require(
                channel !is VpnChannel.Main ||
                    channel.policyJson == null ||
                    entries.isEmpty(),
            )
            // Личный канал: от 1 до 100 различных идентификаторов профилей в каноническом виде UUID.
            if (channel is VpnChannel.Personal) {
                val maxSelectedProfiles = 100
                val directProfileIds = channel.profileIds
                require(
                    directProfileIds.size in 1..maxSelectedProfiles &&
                        directProfileIds.size == directProfileIds.distinct().size &&
                        directProfileIds.all { directProfileId ->
                            UUID.fromString(directProfileId).toString() == directProfileId.lowercase(Locale.ROOT)
                        },
                )
                require(!corporate)
            }
            // Резервный канал не поддерживает доменные селекторы.
            require(channel !is VpnChannel.Reserve || entries.none { it.kind == DirectRouteEntry.Kind.DOMAIN_SUFFIX })
            protocolEntries.networks.forEach { require(DirectRouteResolver.parse(it).kind == DirectRouteEntry.Kind.NETWORK) }
            if (channel is VpnChannel.Main) {
                // Проверяем, что маршруты применимы к конфигу Xray.
                DirectRouteResolver.apply(channel.xrayConfig, protocolEntries.entries)
            }
        } catch (_: Exception) {
            lastError = "Настройки сохранены, но не применены: маршруты не поддерживаются этим каналом"
            return
        }
        // lastError is cleared only after validation passes, so a rejected launch keeps its
        // message.
        lastError = null
        // A personal channel also gets the traffic check in publish.
        lastStartedChannelWasMain = onMain || channel is VpnChannel.Personal
        mainChannelCheck?.cancel()

        setStatus(VpnStatus.CONNECTING)

        // target — служба нового канала, other — вторая служба, которую перед запуском гасим.
        val configs: ArrayList<String>
        val target: Class<*>
        // The other service defaults to the main service, which is correct for Reserve. Main and
        // Personal point it at the reserve service instead.
        var other: Class<*> = DraveFenService::class.java
        var policyJson: String? = null
        var sollaliaKey: String? = null
        // Выбор личных серверов; null — для остальных каналов.
        var profileIds: ArrayList<String>? = null
        var autoSelect = false
        when (channel) {
            is VpnChannel.Main -> {
                configs = arrayListOf(channel.xrayConfig)
                sollaliaKey = channel.sollaliaKey
                policyJson = channel.policyJson
                target = DraveFenService::class.java
                other = GFIReserveService::class.java
            }
            is VpnChannel.Reserve -> {
                configs = ArrayList(channel.wgQuickConfigs)
                target = GFIReserveService::class.java
            }
            is VpnChannel.Personal -> {
                configs = arrayListOf()
                profileIds = ArrayList(channel.profileIds)
                autoSelect = channel.auto
                target = DraveFenService::class.java
                other = GFIReserveService::class.java
            }
        }

        // Службу поднимаем заново, если у основного канала сменилось наличие ключа Sollalia или
        // уже работающей службе нужны другие параметры.
        val kindChanged = (
            onMain &&
                lastStartedSollalia != null &&
                lastStartedSollalia != (sollaliaKey != null)
            ) || (
            isRunning(context, target) &&
                (
                    channel is VpnChannel.Personal ||
                        lastDirectNetworks != protocolEntries.networks ||
                        lastStartedPersonal != (channel is VpnChannel.Personal)
                    )
            )

        // These values are recorded only after kindChanged has been computed.
        lastStartedSollalia = if (onMain) sollaliaKey != null else null
        lastDirectNetworks = protocolEntries.networks
        lastStartedPersonal = channel is VpnChannel.Personal
        currentChannelService = target.name
        // Any earlier handover is cancelled so that two STOP and START sequences cannot
        // interleave.
        handover?.cancel()
        handover = scope.launch {
            // Сначала глушим вторую службу и ждём её остановки.
            context.startService(Intent(context, other).setAction("com.dravefen.connect.STOP"))
            // The service is polled every 150 ms for up to 6 s. After the timeout the start goes
            // ahead even if the service is still running.
            withTimeoutOrNull(6_000) { while (isRunning(context, other)) delay(150) }
            if (kindChanged) {
                Log.i("VpnController", "род канала сменился — поднимаю службу заново")
                // The target service is stopped itself, so its next START begins with fresh extras
                // and does not reuse the running instance.
                context.startService(Intent(context, target).setAction("com.dravefen.connect.STOP"))
                withTimeoutOrNull(6_000) { while (isRunning(context, target)) delay(150) }
            }
            val start = Intent(context, target)
                .setAction("com.dravefen.connect.START")
                .putStringArrayListExtra("configs", configs)
                .putExtra("sollaliaKey", sollaliaKey)
                .putExtra("policy", policyJson)
                .putExtra("corporate", corporate)
                .putStringArrayListExtra("personalIds", profileIds)
                .putExtra("personalAuto", autoSelect)
                .putStringArrayListExtra("directEntries", ArrayList(protocolEntries.entries))
                .putStringArrayListExtra("directNetworks", ArrayList(protocolEntries.networks))
            try {
                // If the start throws, the status goes back to DISCONNECTED and the user sees
                // lastError.
                context.startForegroundService(start)
            } catch (err: Throwable) {
                android.util.Log.e("VpnController", "служба канала не запустилась", err)
                lastError = "Не удалось запустить подключение — откройте приложение и попробуйте ещё раз"
                setStatus(VpnStatus.DISCONNECTED)
            }
        }
    }

    /** Публикует статус службы; после подключения основного или личного канала запускает проверку трафика. */
    fun publish(status: VpnStatus) {
        setStatus(status)
        if (status == VpnStatus.CONNECTED && lastStartedChannelWasMain) {
            mainChannelCheck?.cancel()
            _channelWarning.value = null
            mainChannelCheck = verifyMainChannelCarriesTraffic()
        } else {
            // Any status other than CONNECTED on a main channel stops the check and clears the
            // warning.
            mainChannelCheck?.cancel()
            mainChannelCheck = null
            _channelWarning.value = null
        }
    }

    /**
     * Проверяет, что подключённый канал несёт трафик. Неудача даёт предупреждение, но канал
     * не отключает; если канал потом оживёт, предупреждение снимается.
     */
    private fun verifyMainChannelCarriesTraffic(): Job = CoroutineScope(Dispatchers.IO).launch {
        delay(3_000)
        // The first warning appears no sooner than 3 s plus 8 gaps of 5 s, about 43 s after
        // connecting, plus the time the probes take.
        repeat(9) { attempt ->
            if (_status.value.first != VpnStatus.CONNECTED) return@launch
            if (channelIsAlive()) {
                _channelWarning.value = null
                return@launch
            }
            if (attempt < 8) delay(5000)
        }
        if (_status.value.first != VpnStatus.CONNECTED) return@launch
        // If lastStartedPersonal is null or false, the general network message is used.
        val warning = when (lastStartedPersonal) {
            true -> "Свои серверы не отвечают — проверьте подключение"
            else -> "Сеть GFI ИИ недоступна — воспользуйтесь резервным подключением"
        }
        _channelWarning.value = warning
        lastError = warning
        Log.w("VpnController", "канал подключён, но не несёт трафик")
        // Ещё 12 проверок раз в 10 секунд: если канал ожил — снимаем предупреждение.
        repeat(12) {
            delay(10_000L)
            if (_status.value.first != VpnStatus.CONNECTED) return@launch
            if (channelIsAlive()) {
                _channelWarning.value = null
                // lastError is cleared only if it still holds this warning, so a newer error is
                // kept.
                if (lastError == warning) lastError = null
                Log.i("VpnController", "канал ожил, предупреждение снято")
                return@launch
            }
        }
    }

    /**
     * Параллельно опрашивает несколько независимых лёгких адресов; канал жив, если ответил
     * хотя бы один.
     */
    private suspend fun channelIsAlive(): Boolean = coroutineScope {
        val probeTargets = listOf(
            "https://www.gstatic.com/generate_204",
            "https://www.google.com/generate_204",
            "https://cloudflare.com/cdn-cgi/trace",
            "https://captive.apple.com/hotspot-detect.html",
        )
        val workers = probeTargets.map { targetUrl ->
            async(Dispatchers.IO) {
                try {
                    val connection = java.net.URL(targetUrl).openConnection() as java.net.HttpURLConnection
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    connection.useCaches = false
                    // Any HTTP answer from 200 to 499 counts as alive, because even an error page
                    // shows that traffic went through the tunnel; 5xx responses and exceptions
                    // count as dead.
                    try { connection.responseCode in 200..499 } finally { connection.disconnect() }
                } catch (_: Throwable) { false }
            }
        }
        // Первого живого ответа достаточно; остальные пробы отменяются.
        var alive = false
        // Results are awaited in list order, so a slow first probe holds up the answer even if a
        // later one has already succeeded.
        for (worker in workers) {
            if (worker.await()) {
                alive = true
                break
            }
        }
        // Once one probe succeeds, the rest are cancelled so the scope can finish without waiting
        // for them.
        workers.forEach { it.cancel() }
        alive
    }

    fun setStatus(status: VpnStatus) {
        // The stamp is incremented before the pair is built, so setting CONNECTING twice stores
        // (CONNECTING, 1) and then (CONNECTING, 2), and both reach subscribers.
        _status.value = status to ++statusStamp
    }

    fun stop(application: Application) {
        currentChannelService = null
        pendingChannel = null
        // Cancelling the handover stops a START that is still pending from arriving after these
        // STOP intents.
        handover?.cancel()
        handover = null
        _progress.value = null
        listOf(DraveFenService::class.java, GFIReserveService::class.java).forEach { serviceClass ->
            val stop = Intent(application, serviceClass).setAction("com.dravefen.connect.STOP")
            application.startService(stop)
        }
        setStatus(VpnStatus.DISCONNECTED)
    }

    public fun broadcast(context: Context, running: Boolean) {
        context.sendBroadcast(
            Intent("com.dravefen.connect.TUNNEL_STATUS").setPackage(context.packageName)
                .putExtra("running", running)
                .putExtra("error", VpnController.lastError)
                .putExtra("source", context.javaClass.getName())
        )
    }

    public fun reportProgress(context: Context) {
        context.sendBroadcast(
            Intent("com.dravefen.connect.TUNNEL_PROGRESS").setPackage(context.packageName)
                .putExtra("progress", null as String?)
        )
    }
}
