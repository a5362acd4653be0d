/*
 * Holds the app's whole session, connection and settings state as Compose-observable properties in
 * one AndroidViewModel, backed by SessionStore preferences. Construction reads saved settings,
 * direct routes and the session, then starts background coroutines in viewModelScope. Sign-in
 * results from AuthApi flow through handleAuthResult or refreshSubscription into the same fields,
 * rebuild the node list and are written back with SessionStore.save. Connection requests go
 * through connect, which cancels earlier work and launches runConnect. Corporate access gates the
 * tunnel: applyCorporate can tear down a live connection and owns the session-window watcher.
 */
package com.dravefen.connect.model

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.service.AuthApi
import com.dravefen.connect.service.AuthResult
import com.dravefen.connect.service.DirectNode
import com.dravefen.connect.service.LatencyProbe
import com.dravefen.connect.service.Session
import com.dravefen.connect.service.SubscriptionCatalog
import com.dravefen.connect.service.SubscriptionInfo
import com.dravefen.connect.vpn.DirectRouteResolver
import com.dravefen.connect.vpn.VpnController
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Состояние всего приложения — единый источник правды. */
class AppState(application: Application) : AndroidViewModel(application) {

    // ── Shared mutable state ─────────────────────────────────────────────────────
    var loginJob: Job? = null
    /**
     * Job handles are replaced on each new request and cancelled first, so only the latest one
     * keeps running.
     */
    var directPreparation: Job? = null
    var connectJob: Job? = null
    var sessionWatch: Job? = null
    var reconnectJob: Job? = null
    /**
     * Reset to 0 whenever the user stops or redirects the connection in toggleConnection.
     */
    var reconnectAttempt: Int = 0
    var toastJob: Job? = null
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    val storedPolicyMaxAgeMillis: Long = 7L * 24 * 60 * 60 * 1000
    /**
     * Set to true right before every VpnController.stop call here, so the coming disconnect is
     * marked as asked for.
     */
    var expectedDisconnect: Boolean = false
    var awgConfigsJSON: String? = null
    var xrayConfigsJSON: String? = null
    var connectTimeout: Job? = null
    /**
     * Read by toggleConnection: on a Reserve target with this set, the toggle reconnects to
     * preferredTarget instead of stopping.
     */
    var liveBeforeReserve: Boolean = false
    var sessionToken: String? = null
    var sollaliaKey: String? = null
    /**
     * Together with autoFellBackToSollalia, this limits the AUTO channel switch to one flip while
     * it stays true.
     */
    var autoTriedBoth: Boolean = false
    var autoFellBackToSollalia: Boolean = false
    var directRoutesAvailable: Boolean = true
    /**
     * The user's chosen target, kept apart from target so it can be restored after a Reserve
     * connection.
     */
    var preferredTarget: ConnectionTarget = ConnectionTarget.Balancer
    /**
     * Cleared by toggleConnection, because a cancelled connect no longer clears it.
     */
    var switchingChannels: Boolean = false
    // ────────────────────────────────────────────────────────────────────────────

    var directRoutes by mutableStateOf<List<String>>(emptyList())
        private set

    var personalProfileCount by mutableStateOf(0)

    var corporateSecurityUnavailable by mutableStateOf(false); private set

    // ── Auth ─────────────────────────────────────────────────────────────────────
    var authStage by mutableStateOf<AuthStage>(AuthStage.Idle)
    var signOutNotice by mutableStateOf<String?>(null)
    var telegramUsername by mutableStateOf<String?>(null); private set
    var telegramAvatarDataURI by mutableStateOf<String?>(null)
    var subscriptionURL by mutableStateOf<String?>(null); private set
    var subscription by mutableStateOf(SubscriptionInfo.unknown)

    // ── UI state ──────────────────────────────────────────────────────────────────
    var connectionState by mutableStateOf<ConnectionState>(ConnectionState.Disconnected)
    var target by mutableStateOf<ConnectionTarget>(ConnectionTarget.Balancer)
    /**
     * The setter gets another JVM name because the default one, setConnectionError(String), would
     * clash with the function below.
     */
    @set:JvmName("assignConnectionError")
    var connectionError by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)
    var connectionProgress by mutableStateOf<String?>(null)

    /** The connect path's form of setting [connectionError]. */
    fun setConnectionError(message: String?) {
        connectionError = message
    }

    /**
     * The default getter name getApplication() would clash with AndroidViewModel's own
     * getApplication().
     */
    @get:JvmName("application")
    val application: Application get() = getApplication()

    /**
     * The settings are read from SessionStore.prefs when the object is built, with defaults when a
     * key is missing.
     */
    var autoReconnectEnabled by mutableStateOf(SessionStore.prefs.getBoolean("settings.autoReconnectEnabled", true))
    var appearance by mutableStateOf(appearanceFrom(SessionStore.prefs.getString("settings.appearance", null)))
    var pendingLoginURL by mutableStateOf<String?>(null)
    var connectMode by mutableStateOf(connectModeFrom(SessionStore.prefs.getString("settings.connectMode", null)))
    /** Фактически выбранный маршрут. */
    var activeMode by mutableStateOf<ActiveMode?>(null)

    /**
     * An unknown or missing id falls back to SYSTEM (and to AUTO for connectModeFrom), so a stale
     * stored value never fails.
     */
    private fun appearanceFrom(id: String?) = AppAppearance.entries.firstOrNull { it.id == id } ?: AppAppearance.SYSTEM
    private fun connectModeFrom(id: String?) = ConnectMode.entries.firstOrNull { it.id == id } ?: ConnectMode.AUTO

    // ── Direct nodes ──────────────────────────────────────────────────────────────
    var directNodes by mutableStateOf<List<DirectNode>>(emptyList()); private set
    /**
     * Keyed by node endpoint, valued in milliseconds. Only nodes that answered a probe have an
     * entry.
     */
    var nodeLatency by mutableStateOf<Map<String, Int>>(emptyMap()); private set
    var latencyNeedsDisconnect by mutableStateOf(false); private set
    var isRefreshingStatus by mutableStateOf(false)

    /**
     * Counts nodes with a latency entry, so it reflects the last measurement, not a live check.
     */
    val nodesOnline: Int get() = directNodes.count { nodeLatency.containsKey(it.endpoint) }

    // ── Corporate ────────────────────────────────────────────────────────────────
    var corporate by mutableStateOf<CorporateAccess?>(null)
    var corporateFromStorage by mutableStateOf(false)
    var corporateSavedAtMillis by mutableStateOf<Long?>(null)
    var sessionWarning by mutableStateOf<SessionWarning?>(null)

    init {
        // Файл сессии открывается, только если его ещё никто не открыл.
        if (runCatching { SessionStore.prefs }.isFailure) {
            SessionStore.prefs = application.applicationContext.getSharedPreferences("gfi.session", Context.MODE_PRIVATE)
        }
        viewModelScope.launch { appStartupCheck(getApplication(), this@AppState) }
        try {
            // Any stored route that fails to parse drops the whole list, marks the routes
            // unavailable and shows an error.
            directRoutes = SessionStore.loadDirectRoutes().map { DirectRouteResolver.parse(it).value }
        } catch (_: Exception) {
            directRoutesAvailable = false
            connectionError = "Не удалось прочитать прямые маршруты — проверьте настройки"
        }

        // A failed restore is only logged, so the ViewModel still builds with a signed-out state.
        try { restoreSession() } catch (e: Throwable) { Log.e("GFI", "сессия не восстановлена: ${e.message}") }
        // Each loop runs in viewModelScope and stops when the ViewModel is cleared.
        viewModelScope.launch { startSubscriptionRefresh(this@AppState) }
        viewModelScope.launch { periodicRefresh(this@AppState) }
        viewModelScope.launch { collectProgress(this@AppState) }
        viewModelScope.launch { collectChannelWarning(this@AppState) }
        viewModelScope.launch { checkForUpdates() }
        viewModelScope.launch { measureLatenciesNow() }
    }

    val networkHealth: NetworkHealth
        get() {
            // An inactive subscription or an empty node list counts as DOWN before any ratio is
            // taken.
            if (subscription.isActive == false || directNodes.isEmpty()) return NetworkHealth.DOWN
            if (directNodes.isEmpty() || nodesOnline <= 0) return NetworkHealth.UNKNOWN
            // At least three quarters must answer: 3 of 4 nodes gives 0.75 → GOOD, 2 of 4 gives
            // 0.5 → DEGRADED.
            return if (nodesOnline.toDouble() / directNodes.size.toDouble() >= 0.75) NetworkHealth.GOOD else NetworkHealth.DEGRADED
        }

    // ── Tunnel helpers ───────────────────────────────────────────────────────────

    /** Конфигурации AmneziaWG из JSON-массива объектов с полем "conf". */
    internal fun amneziaWGConfigs(json: String?): List<String> {
        if (json == null) return emptyList()
        // Malformed JSON gives an empty list instead of an exception. For example,
        // [{"conf":"A"},{"conf":""},3] yields ["A"], because optString returns "" for a missing
        // key and the number is not an object.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.optString("conf")?.takeIf { it.isNotEmpty() }
        }
    }

    internal fun fail(message: String) {
        // A failure first tries the one-time AUTO channel switch. Only when none is taken does the
        // state drop to Disconnected with the message.
        if (!fallbackToSollaliaIfPossible()) {
            connectionState = ConnectionState.Disconnected
            connectionError = message
        }
    }

    /** Корпоративная политика в виде JSON для туннеля; null, если ограничений нет. */
    internal fun policyForTunnel(): String? {
        val policy = corporate?.policy ?: return null
        // No corporate access, or a policy with no rules, means the tunnel gets null and no
        // restrictions.
        if (!policy.hasAnything) return null
        val json = JSONObject()
            .put("block_geosite", JSONArray(policy.blockGeosite))
            .put("block_domains", JSONArray(policy.blockDomains))
            .put("allow_domains", JSONArray(policy.allowDomains))
            .put("block_torrent", policy.blockTorrent)
        // The dns object is added only when the policy has DNS settings, so the tunnel sees no dns
        // key otherwise.
        if (policy.hasDns) {
            json.put("dns", JSONObject().put("doh", policy.dohUrl).put("host", policy.dohHost).put("ip", policy.dohIp))
        }
        return json.toString()
    }

    // ── Connection ───────────────────────────────────────────────────────────────

    fun connect(target: ConnectionTarget? = null, autoFallback: Boolean = false) {
        directPreparation?.cancel()
        connectJob?.cancel()
        // An attempt still in progress may have a pending channel or handover in VpnController.
        // Both are cleared so they cannot finish after the new attempt starts.
        if (connectionState is ConnectionState.Connecting) {
            VpnController.pendingChannel = null
            VpnController.handover?.cancel()
            VpnController.handover = null
        }
        // autoFallback is passed on as keepAutoProgress so a fallback attempt can keep the
        // progress of the AUTO run.
        directPreparation = viewModelScope.launch { runConnect(target, keepAutoProgress = autoFallback) }
    }

    /** В режиме AUTO один раз переключает балансировщик на второй канал. */
    fun fallbackToSollaliaIfPossible(): Boolean {
        // The switch happens only in AUTO mode, on the Balancer target, and only while
        // autoTriedBoth is false.
        if (connectMode != ConnectMode.AUTO || autoTriedBoth) return false
        if (target !is ConnectionTarget.Balancer) return false
        // Switching toward the second channel needs a sollaliaKey. Switching back does not.
        if (!autoFellBackToSollalia && sollaliaKey.isNullOrBlank()) return false
        autoTriedBoth = true
        // The flag flips: with a key present, the first failure goes false→true and reconnects. A
        // second failure then finds autoTriedBoth true and returns false, so fail disconnects.
        autoFellBackToSollalia = !autoFellBackToSollalia
        connect(autoFallback = true)
        return true
    }

    fun toggleConnection() {
        directPreparation?.cancel()
        // The cancelled connect no longer ends its channel-switch window itself.
        switchingChannels = false
        // A connect job left over from an earlier attempt is cancelled unless the state is already
        // Disconnected.
        if (connectionState !is ConnectionState.Disconnected) connectJob?.cancel()
        when (connectionState) {
            is ConnectionState.Disconnected -> connect()
            is ConnectionState.Connecting -> {
                reconnectJob?.cancel()
                reconnectJob = null
                reconnectAttempt = 0
                expectedDisconnect = true
                connectionState = ConnectionState.Disconnecting
                // Stopping while connecting also clears reconnect attempts, so nothing retries
                // after the user aborts.
                VpnController.stop(getApplication<Application>())
            }
            is ConnectionState.Disconnecting -> Unit
            is ConnectionState.Connected -> {
                reconnectJob?.cancel()
                reconnectJob = null
                reconnectAttempt = 0
                // From a Reserve connection, the toggle goes back to the preferred target instead
                // of disconnecting.
                if (target is ConnectionTarget.Reserve && liveBeforeReserve) {
                    connect(preferredTarget)
                } else {
                    expectedDisconnect = true
                    connectionState = ConnectionState.Disconnecting
                    VpnController.stop(getApplication<Application>())
                }
            }
            else -> Unit
        }
    }

    // ── Corporate ────────────────────────────────────────────────────────────────

    fun applyCorporate(access: CorporateAccess?) {
        // True only on the change from no corporate access to some access.
        val becameCorporate = corporate == null && access != null
        corporateSecurityUnavailable = false
        corporate = access
        // A live connection is torn down when access first appears, or when it comes on a Personal
        // or PersonalAuto target, so it must reconnect under the new rules.
        if (access != null && connectionState !is ConnectionState.Disconnected &&
            (becameCorporate || target is ConnectionTarget.Personal || target is ConnectionTarget.PersonalAuto)
        ) {
            directPreparation?.cancel()
            connectJob?.cancel()
            expectedDisconnect = true
            VpnController.stop(getApplication<Application>())
            connectionState = ConnectionState.Disconnected
            connectionError = "Корпоративные правила требуют переподключения"
        }
        // The old watcher and warning are always dropped. A new watcher starts only when the
        // access has a session end time.
        sessionWatch?.cancel()
        sessionWarning = null
        val until = access?.sessionUntilMillis
        if (until != null) {
            // until is non-null only when access is non-null, so access!! holds here.
            sessionWatch = viewModelScope.launch { AppStateApplyCorporate(until, this@AppState, access!!).run() }
        }
    }

    fun getWorkWindowText(): String {
        val until = corporate?.sessionUntilMillis ?: return "без ограничений"
        // Formats in the device's default time zone. Locale.US keeps the digits Latin.
        val time = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(java.util.Date(until))
        val remaining = until - System.currentTimeMillis()
        if (remaining <= 0) return "до $time · закончилось"
        // Integer division rounds down: 125,000 ms left shows as 2 minutes.
        val mins = remaining / 60_000
        return "до $time · осталось ${mins} мин"
    }

    // ── Auth ─────────────────────────────────────────────────────────────────────

    fun handleAuthResult(result: AuthResult) {
        when (result) {
            is AuthResult.Ok -> {
                telegramUsername = result.username
                telegramAvatarDataURI = result.avatarDataURI
                subscriptionURL = result.subscriptionURL
                awgConfigsJSON = result.awgConfigsJSON
                xrayConfigsJSON = result.xrayConfigsJSON
                // Runs after xrayConfigsJSON is assigned, because rebuildNodes parses that field.
                rebuildNodes()
                sollaliaKey = result.sollaliaKey
                // The stored token is replaced only when the result carries one. Otherwise the old
                // token stays.
                result.sessionToken?.let { sessionToken = it }
                subscription = result.subscription
                // Applied before SessionStore.save so that corporate?.rawJson saves the new
                // access.
                applyCorporate(result.corporate)
                corporateFromStorage = false
                corporateSavedAtMillis = null
                signOutNotice = null
                authStage = AuthStage.LoggedIn
                SessionStore.save(
                    result.username, result.avatarDataURI, result.subscriptionURL, result.awgConfigsJSON,
                    result.xrayConfigsJSON, result.sollaliaKey, sessionToken, corporate?.rawJson
                )
            }
            is AuthResult.NoSubscription -> authStage = AuthStage.NoSubscription
            is AuthResult.SessionRevoked -> {
                // The notice is set after signOut, so the user sees it on the signed-out screen.
                signOut()
                signOutNotice = "Доступ отозван — учётной записи больше нет. Войдите заново"
            }
            is AuthResult.TimedOut -> authStage = AuthStage.Idle
            else -> Unit
        }
    }

    fun startTelegramLogin() {
        authStage = AuthStage.WaitingForTelegram
        // A random UUID without dashes gives a 32-character lowercase hex nonce, which is both put
        // in the link and polled for.
        val nonce = UUID.randomUUID().toString().replace("-", "").lowercase()
        pendingLoginURL = "https://t.me/example_signin?start=login_$nonce"
        // Cancelling the previous poll means only the latest nonce's result reaches
        // handleAuthResult.
        loginJob?.cancel()
        loginJob = viewModelScope.launch { handleAuthResult(AuthApi.pollLogin(nonce)) }
    }

    suspend fun refreshSubscription(): Boolean {
        val token = sessionToken ?: return false
        // The token is captured before the suspend call so a later change can be detected.
        val result = AuthApi.get("refresh/$token")
        // A sign-out (or another sign-in) while the answer was on its way: the answer is stale.
        if (sessionToken != token) return false
        if (result is AuthResult.SessionRevoked) {
            signOut()
            signOutNotice = "Доступ отозван — учётной записи больше нет. Войдите заново"
            return false
        }
        // Any other result, such as a timeout or no subscription, returns false and leaves all
        // state as it was.
        val ok = result as? AuthResult.Ok ?: return false
        telegramUsername = ok.username
        telegramAvatarDataURI = ok.avatarDataURI
        subscriptionURL = ok.subscriptionURL
        awgConfigsJSON = ok.awgConfigsJSON
        xrayConfigsJSON = ok.xrayConfigsJSON
        // Unlike handleAuthResult, this leaves authStage and sessionToken untouched and saves with
        // the captured token.
        rebuildNodes()
        sollaliaKey = ok.sollaliaKey
        subscription = ok.subscription
        applyCorporate(ok.corporate)
        corporateFromStorage = false
        corporateSavedAtMillis = null
        SessionStore.save(
            ok.username, ok.avatarDataURI, ok.subscriptionURL, ok.awgConfigsJSON,
            ok.xrayConfigsJSON, ok.sollaliaKey, token, corporate?.rawJson
        )
        return true
    }

    fun restoreSession() {
        val savedURL = SessionStore.str("session.subscriptionURL")
        val savedToken = SessionStore.str("session.sessionToken")
        // A session counts as saved when either a subscription URL or a token is present.
        val saved = if (!savedURL.isNullOrBlank() || !savedToken.isNullOrBlank()) {
            val corporateJSON = SessionStore.open(SessionStore.str("session.corporateSealed"))
            // Если метку прочитать нельзя, считаем, что корпоративная политика была.
            val hadCorporate = runCatching { SessionStore.prefs.getBoolean("session.corporateMarker", false) }.getOrDefault(true) ||
                SessionStore.prefs.contains("session.corporateSealed")
            val username = SessionStore.str("session.telegramUsername")
            val avatar = SessionStore.str("session.telegramAvatarDataURI")
            val awg = SessionStore.str("session.awgConfigsJSON")
            val xray = SessionStore.str("session.xrayConfigsJSON")
            val sollalia = SessionStore.str("session.sollaliaKey")
            // A policy that existed but could not be opened is flagged, not ignored, so the app
            // can keep corporate security unavailable.
            val unreadable = hadCorporate && corporateJSON == null
            // 0 means never saved and becomes null.
            val savedAt = SessionStore.prefs.getLong("session.corporateSavedAt", 0L)
            Session.Saved(
                username, avatar, savedURL, awg, xray, sollalia, savedToken, corporateJSON, unreadable,
                if (savedAt > 0L) savedAt else null
            )
        } else {
            null
        }
        if (saved == null) return

        corporateSecurityUnavailable = saved.corporateUnreadable
        telegramUsername = saved.username
        telegramAvatarDataURI = saved.avatarDataURI
        subscriptionURL = saved.subscriptionURL
        awgConfigsJSON = saved.awgConfigsJSON
        xrayConfigsJSON = saved.xrayConfigsJSON
        // The nodes must be rebuilt before the selected endpoint below is looked up among them.
        rebuildNodes()
        sollaliaKey = saved.sollaliaKey
        sessionToken = saved.sessionToken
        val corporateJSON = saved.corporateJSON
        if (corporateJSON != null) {
            // A stored policy that opens but fails to parse also marks corporate security
            // unavailable. It is not applied.
            val access = runCatching { CorporateAccess.parse(JSONObject(corporateJSON)) }.getOrNull()
            if (access == null) {
                corporateSecurityUnavailable = true
            }
            if (access != null) {
                applyCorporate(access)
                corporateFromStorage = true
                corporateSavedAtMillis = saved.corporateSavedAtMillis
            }
        }
        authStage = AuthStage.LoggedIn
        val endpoint = SessionStore.prefs.getString("session.selectedNodeEndpoint", null)
        if (endpoint != null) {
            val node = directNodes.firstOrNull { it.endpoint == endpoint }
            // A stored endpoint that no longer matches any node is ignored, leaving the default
            // target.
            if (node != null) {
                target = ConnectionTarget.Node(node)
                preferredTarget = target
            }
        }
        val personalId = runCatching { SessionStore.prefs.getString("session.selectedPersonal", null) }.getOrNull()
        if (personalId != null) {
            applySelectedPersonal(personalId)
        }
    }

    fun signOut() {
        // All running work is cancelled first, so no late result can write into the cleared state.
        loginJob?.cancel()
        directPreparation?.cancel()
        connectJob?.cancel()
        reconnectJob?.cancel()
        reconnectJob = null
        // Drops the company access, its session watch and warning.
        applyCorporate(null)
        telegramUsername = null
        telegramAvatarDataURI = null
        subscriptionURL = null
        awgConfigsJSON = null
        xrayConfigsJSON = null
        sollaliaKey = null
        subscription = SubscriptionInfo.unknown
        sessionToken = null
        corporateSecurityUnavailable = false
        authStage = AuthStage.Idle
        expectedDisconnect = true
        VpnController.stop(getApplication<Application>())
        connectionState = ConnectionState.Disconnected
        // Only session keys are removed. The settings.* keys stay across sign-outs.
        SessionStore.prefs.edit()
            .remove("session.telegramUsername")
            .remove("session.telegramAvatarDataURI")
            .remove("session.subscriptionURL")
            .remove("session.awgConfigsJSON")
            .remove("session.xrayConfigsJSON")
            .remove("session.sollaliaKey")
            .remove("session.sessionToken")
            .remove("session.corporateSealed")
            .remove("session.corporateSavedAt")
            .remove("session.corporateMarker")
            .remove("session.selectedPersonal")
            .apply()
    }

    suspend fun deleteAccount(): Boolean {
        val token = sessionToken ?: return false
        directPreparation?.cancel()
        connectJob?.cancel()
        expectedDisconnect = true
        // The tunnel is stopped before the server call. If deletion fails, the result is false,
        // the tunnel stays stopped and the session stays signed in.
        VpnController.stop(getApplication<Application>())
        if (!AuthApi.deleteAccount(token)) return false
        signOut()
        return true
    }

    // ── Nodes ────────────────────────────────────────────────────────────────────

    fun rebuildNodes() {
        val nodes = SubscriptionCatalog.parse(xrayConfigsJSON).nodes
        directNodes = nodes
        val endpoints = nodes.map { it.endpoint }.toSet()
        // Latency entries for nodes no longer in the catalog are dropped, so nodesOnline only
        // counts current nodes.
        nodeLatency = nodeLatency.filterKeys { it in endpoints }
        val current = target
        // A selected node that disappeared falls back to the balancer for both the current and the
        // preferred target.
        if (current is ConnectionTarget.Node && current.node.endpoint !in endpoints) {
            target = ConnectionTarget.Balancer
            preferredTarget = ConnectionTarget.Balancer
            // putString with null removes the key from SharedPreferences.
            SessionStore.prefs.edit().putString("session.selectedNodeEndpoint", null).apply()
            SessionStore.prefs.edit().putString("session.selectedPersonal", null).apply()
            connectionError = "Выбранный узел больше не доступен — включён GFI AI Network"
        }
    }

    suspend fun measureLatenciesNow() {
        val context = getApplication<Application>()
        var measured = 0
        for (node in directNodes) {
            val host = node.endpoint.substringBeforeLast(':')
            val port = node.endpoint.substringAfterLast(':').toIntOrNull() ?: 443
            val ms = LatencyProbe.measure(context, 3, host, port)
            if (ms != null) {
                // The map is replaced after each answer, so observers see results arrive one node
                // at a time.
                nodeLatency = nodeLatency + (node.endpoint to ms)
                measured++
            }
        }
        // Set only when no node answered while the tunnel is up or changing, suggesting the probes
        // need the tunnel down.
        latencyNeedsDisconnect = measured == 0 && directNodes.isNotEmpty() &&
            connectionState !is ConnectionState.Disconnected
    }

    fun updatePersonalNames(profiles: List<PersonalProfile>) {
        val current = target as? ConnectionTarget.Personal
        if (current != null) {
            val profile = profiles.firstOrNull { it.id == current.id }
            // Only the name is copied. A profile missing from the new list leaves the target
            // unchanged.
            if (profile != null) target = current.copy(name = profile.name)
        }
        val preferred = preferredTarget as? ConnectionTarget.Personal
        if (preferred != null) {
            val profile = profiles.firstOrNull { it.id == preferred.id }
            if (profile != null) preferredTarget = preferred.copy(name = profile.name)
        }
    }

    // ── Settings ─────────────────────────────────────────────────────────────────

    fun updateAppearance(value: AppAppearance) {
        appearance = value
        SessionStore.prefs.edit().putString("settings.appearance", value.id).apply()
    }

    fun updateConnectMode(value: ConnectMode) {
        connectMode = value
        SessionStore.prefs.edit().putString("settings.connectMode", value.id).apply()
    }

    fun updateAutoReconnect(value: Boolean) {
        autoReconnectEnabled = value
        SessionStore.prefs.edit().putBoolean("settings.autoReconnectEnabled", value).apply()
    }

    /**
     * Saves the direct routes: at most 100, each a valid entry (the message of the first problem
     * is thrown as IllegalArgumentException). They take effect on the next connect.
     */
    fun saveDirectRoutes(entries: List<String>) {
        require(entries.size <= 100) { "Можно сохранить не больше 100 маршрутов" }
        // Every entry is parsed before anything is stored, so an invalid entry throws and leaves
        // the saved list untouched.
        val values = entries.map { DirectRouteResolver.parse(it).value }
        SessionStore.saveDirectRoutes(values)
        directRoutes = values
        directRoutesAvailable = true
    }

    fun showToast(message: String, durationMillis: Long) {
        toast = message
        // The earlier timer is cancelled so it cannot clear the new message. Each toast gets its
        // full duration.
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            delay(durationMillis)
            toast = null
        }
    }
}
