/*
 * Turns saved bypass entries into a DirectRouteResolver.Plan for one connection. Every entry is
 * parsed, and subdomain entries are rejected in reserve. Network entries are kept as addresses,
 * and plain domains are resolved to IPv4 on a non-VPN network. The number of routes that results
 * is checked before the plan is returned.
 */
package com.dravefen.connect.model

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.dravefen.connect.vpn.DirectRouteEntry
import com.dravefen.connect.vpn.DirectRouteResolver

import java.net.Inet4Address
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import com.dravefen.connect.vpn.TunnelRoutes.defaultRouteExcluding

/**
 * Подбор плана обхода под конкретное подключение: разбор записей, резолв доменов
 * в IPv4 через обычную (не VPN) сеть и проверка итогового числа маршрутов.
 */
internal class AppStateConnectPlan(
    private val state: AppState,
    private val entries: List<String>,
    private val reserve: Boolean,
) {
    fun run(): DirectRouteResolver.Plan {
        val context = state.application
        // The count limit is checked before any entry is parsed, so 101 entries fail here without
        // a lookup.
        require(entries.size <= 100) { "Можно сохранить не больше 100 маршрутов" }
        val parsed = entries.map { DirectRouteResolver.parse(it) }
        // В резерве домены с поддоменами не применяются
        if (reserve && parsed.any {
                it.kind == DirectRouteEntry.Kind.DOMAIN_SUFFIX
            }
        ) {
            throw IllegalArgumentException(
                "В резерве нельзя применить домены с поддоменами. " +
                    "Укажите отдельные адреса или выберите основной канал.",
            )
        }

        // A set, so an IP that repeats a network entry or another lookup result is stored once.
        val addresses = parsed.filter { it.kind == DirectRouteEntry.Kind.NETWORK }
            .map { it.value }
            .toMutableSet()
        val domains = parsed.filter { it.kind == DirectRouteEntry.Kind.DOMAIN }
            .map { it.value }
            .distinct()
        if (domains.isNotEmpty()) {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // The first network with internet access that is not a VPN is used, so lookups bypass
            // the tunnel.
            val network = connectivity.allNetworks.firstNotNullOfOrNull { candidate ->
                connectivity.getNetworkCapabilities(candidate)?.takeIf {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }?.let { candidate }
            } ?: error("Не удалось найти обычную сеть для проверки адресов")
            // Daemon threads, so lookups that are still hanging do not keep the process alive.
            val executor = Executors.newFixedThreadPool(4) { runnable ->
                Thread(runnable).apply { isDaemon = true }
            }
            try {
                val futures = domains.map { domain ->
                    executor.submit(Callable {
                        network.getAllByName(domain)
                            .filterIsInstance<Inet4Address>()
                            .mapNotNull { it.hostAddress }
                    })
                }
                // Общий срок на резолв всех доменов — 5 секунд
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
                // Each wait gets only what is left of the shared budget: if the first domain takes
                // 4 s, the remaining ones share 1 s.
                futures.forEach { pending ->
                    val timeout = deadline - System.nanoTime()
                    require(timeout > 0) { "Не удалось проверить адреса сайтов" }
                    val ips = pending.get(timeout, TimeUnit.NANOSECONDS)
                    require(ips.isNotEmpty()) { "У сайта нет IPv4-адреса" }
                    // Each IP is parsed the same way as a network entry, so both are stored in one
                    // form.
                    ips.forEach { ip -> addresses.add(DirectRouteResolver.parse(ip).value) }
                    require(addresses.size <= 1024) { "Слишком много адресов сайтов" }
                }
            } catch (exception: Exception) {
                // Any failure in this block, including the require checks and timeouts above, is
                // reported with this single message.
                throw IllegalArgumentException("Не удалось проверить IPv4-адреса сайтов")
            } finally {
                // Interrupts lookups that are still running after a timeout or an error.
                executor.shutdownNow()
            }
        }
        // Excluding addresses splits the default route into more routes, so the limit applies to
        // that result.
        val excludedRoutes = defaultRouteExcluding(addresses.toList())
        require(excludedRoutes.size <= 3_900) {
            "Для этих адресов получается слишком много маршрутов"
        }
        // The plan keeps every entry value, domains included, and sorts the addresses so their
        // order does not depend on lookup timing.
        return DirectRouteResolver.Plan(parsed.map { it.value }, addresses.sorted())
    }
}
