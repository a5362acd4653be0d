package com.dravefen.connect.model

import android.net.VpnService
import com.dravefen.connect.service.SubscriptionCatalog
import com.dravefen.connect.vpn.DirectRouteResolver
import com.dravefen.connect.vpn.VpnChannel
import com.dravefen.connect.vpn.VpnController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finish a connect once the server scope is known.
 */
internal suspend fun AppState.connectResolved(
    previousState: ConnectionState,
    previousTarget: ConnectionTarget,
    personalIds: List<String>,
    routes: DirectRouteResolver.Plan,
) {
    var routes = routes
    if (target is ConnectionTarget.Personal || target is ConnectionTarget.PersonalAuto) {
        // Personal servers are refused for company accounts and for users who are not logged in.
        // The previous state and target come back so the UI is not left connecting.
        if (corporate != null || authStage != AuthStage.LoggedIn) {
            connectTimeout?.cancel()
            connectionState = previousState
            target = previousTarget
            connectionError = "Свои серверы недоступны для этой учётной записи"
            return
        }
        expectedDisconnect = true
        switchingChannels = true
        val app = application
        val personal = VpnChannel.Personal(
            profileIds = personalIds,
            auto = target is ConnectionTarget.PersonalAuto,
            directRoutes = routes,
            corporate = corporate != null,
        )
        // Without VPN permission the channel waits until the permission request is answered.
        val permission = VpnService.prepare(app)
        // A null intent means VPN permission is already granted, so the channel launches at once.
        if (permission != null) {
            VpnController.pendingChannel = personal
            VpnController._permissionRequests.tryEmit(permission)
        } else {
            VpnController.launch(app, personal)
        }
        delay(3_000)
        switchingChannels = false
        return
    }

    // Bounded: a hung network can't leave the connect waiting forever.
    var fresh = withTimeoutOrNull(5_000) { SessionStore.checkFresh(this@connectResolved) } == true
    val sessionUntil = corporate?.sessionUntilMillis
    if (sessionUntil != null && sessionUntil <= System.currentTimeMillis()) {
        if (!fresh) {
            // Waits up to 12 s more for the company scope, only when the session window already
            // looks closed and the first check was not fresh.
            fresh = withTimeoutOrNull(12_000) { awaitCorporate(this@connectResolved) } == true
        }
        // Only a verified scope whose session window is still closed ends the connect here.
        val closedAt = corporate?.sessionUntilMillis
        // Re-reads sessionUntilMillis because awaitCorporate may have replaced the corporate
        // scope. A window that is closed but not verified as fresh does not stop the connect here.
        if (fresh && closedAt != null && closedAt <= System.currentTimeMillis()) {
            val message = corporate?.sessionUntilMillis?.let { until ->
                val time = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(until))
                if (corporate?.sessionReason == "hours") {
                    "Исчерпан дневной лимит часов (окно закрылось в $time). Обратитесь к администратору вашей компании"
                } else {
                    val now = Calendar.getInstance()
                    val closed = Calendar.getInstance()
                    closed.timeInMillis = until
                    // Same calendar day shows only the time. Otherwise the day and the Russian
                    // month name are added.
                    val whenClosed =
                        if (now.get(Calendar.YEAR) == closed.get(Calendar.YEAR) &&
                            now.get(Calendar.DAY_OF_YEAR) == closed.get(Calendar.DAY_OF_YEAR)
                        ) {
                            "сегодня в $time"
                        } else {
                            SimpleDateFormat("d MMMM, HH:mm", Locale("ru")).format(Date(until))
                        }
                    "Рабочее окно компании закрылось $whenClosed. Обратитесь к администратору вашей компании"
                }
            } ?: "Доступ закрыт расписанием компании. Обратитесь к администратору вашей компании"
            fail(message)
            return
        }
    }
    // A stored company policy that has gone stale is only trusted after a fresh check.
    val savedAt = corporateSavedAtMillis
    // A stored policy is refused only when all three hold: it came from storage, it is older than
    // storedPolicyMaxAgeMillis, and no fresh check succeeded.
    if (savedAt != null && corporateFromStorage &&
        System.currentTimeMillis() - savedAt > storedPolicyMaxAgeMillis && !fresh) {
        fail("Не удалось получить правила компании. Подключитесь к интернету и попробуйте снова")
        return
    }
    // After the policy checks, a user who is not logged in returns to Disconnected with no error
    // message.
    if (authStage != AuthStage.LoggedIn) {
        connectionState = ConnectionState.Disconnected
        return
    }
    // A corporate tunnel gets an empty direct-route plan.
    if (corporate != null) {
        routes = DirectRouteResolver.Plan(emptyList(), emptyList())
    }

    // Any exception while building the channel, such as from validateExclusions, restores the
    // previous state and target instead of calling fail.
    val channel = try {
        if (target is ConnectionTarget.Reserve) {
            val configs = amneziaWGConfigs(awgConfigsJSON)
            if (configs.isEmpty()) {
                fail("Нет доступных резервных серверов")
                return
            }
            VpnChannel.Reserve(
                wgQuickConfigs = configs,
                directRoutes = routes,
                corporate = corporate != null,
            )
        } else {
            // A Node target never uses Sollalia. In AUTO mode Sollalia is used only after a fallback,
            // and only with a non-blank key.
            val withSollalia = target !is ConnectionTarget.Node && when (connectMode) {
                ConnectMode.AUTO -> autoFellBackToSollalia && !sollaliaKey.isNullOrBlank()
                ConnectMode.MAIN -> false
                ConnectMode.SOLLALIA -> true
            }
            if (withSollalia) {
                val clean = sollaliaKey?.trim().orEmpty()
                // A SOLLALIA connection without a key ends with an error rather than falling back to
                // the main channel.
                if (clean.isEmpty()) {
                    fail("Sollalia не подключён к этому аккаунту — обратитесь в поддержку")
                    return
                }
                activeMode = ConnectMode.SOLLALIA
                // __SOLLALIA_PORT__ is left in the template for the tunnel to fill in.
                val sollaliaConfig = """
        {
          "log": { "loglevel": "warning" },
          "dns": {
            "servers": ["tcp://1.1.1.1", "tcp://1.0.0.1"],
            "queryStrategy": "UseIPv4",
            "disableFallback": false
          },
          "inbounds": [
            { "tag": "in", "listen": "127.0.0.1", "port": 10808, "protocol": "socks",
              "settings": { "udp": true },
              "sniffing": { "enabled": true, "destOverride": ["http", "tls"] } }
          ],
          "outbounds": [
            { "tag": "sollalia", "protocol": "socks",
              "settings": { "servers": [ { "address": "127.0.0.1", "port": __SOLLALIA_PORT__ } ] } },
            { "tag": "dns-out", "protocol": "dns", "settings": { "nonIPQuery": "drop" } },
            { "tag": "direct", "protocol": "freedom" },
            { "tag": "block", "protocol": "blackhole" }
          ],
          "routing": {
            "domainStrategy": "AsIs",
            "rules": [
              { "type": "field", "ip": ["10.0.0.0/8","172.16.0.0/12","192.168.0.0/16","127.0.0.0/8","100.64.0.0/10"], "outboundTag": "direct" },
              { "type": "field", "network": "udp", "port": 53, "outboundTag": "dns-out" },
              { "type": "field", "network": "udp", "outboundTag": "block" },
              { "type": "field", "network": "tcp", "outboundTag": "sollalia" }
            ]
          }
        }
        """
                // In this template private and loopback ranges go direct, UDP 53 goes to DNS,
                // other UDP is blocked and TCP goes through Sollalia.
                DirectRouteResolver.apply(sollaliaConfig, routes.entries)
                VpnChannel.Main(sollaliaConfig, clean, policyForTunnel(), routes, corporate != null)
            } else {
                val configsJSON = xrayConfigsJSON
                val currentTarget = target
                val cascade = if (currentTarget is ConnectionTarget.Node) {
                    currentTarget.node.config
                } else {
                    SubscriptionCatalog.parse(configsJSON).cascade
                }
                if (cascade == null) {
                    fail("Нет активного доступа — войдите заново")
                    return
                }
                activeMode = ConnectMode.MAIN
                DirectRouteResolver.apply(cascade, routes.entries)
                VpnChannel.Main(cascade, null, policyForTunnel(), routes, corporate != null)
            }
        }
    } catch (_: Exception) {
        // The policy couldn't be applied to this connection — restore the previous state.
        connectTimeout?.cancel()
        connectionState = previousState
        target = previousTarget
        connectionError = "Настройки сохранены, но не применены: подключение не поддерживает доменные исключения"
        return
    }
    // Marks the channel switch so the outgoing tunnel's disconnect isn't taken for this channel dying.
    expectedDisconnect = true
    switchingChannels = true
    // A failure from prepare or launch is reported through fail instead of propagating out of the
    // connect.
    runCatching {
        val app = application
        val permission = VpnService.prepare(app)
        if (permission != null) {
            VpnController.pendingChannel = channel
            VpnController._permissionRequests.tryEmit(permission)
        } else {
            VpnController.launch(app, channel)
        }
    }.onFailure {
        fail(it.message ?: "Не удалось начать подключение")
    }
    // Keeps switchingChannels set for 3 s after the launch or permission request, even when the
    // launch failed.
    delay(3_000)
    switchingChannels = false
}
