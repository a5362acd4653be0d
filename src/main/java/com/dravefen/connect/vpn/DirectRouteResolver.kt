package com.dravefen.connect.vpn

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object DirectRouteResolver {
    data class Plan(
        val entries: List<String>,
        val networks: List<String>,
    )

    private val HOST = Regex("^(?=.{1,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$")

    /**
     * One direct route: an IPv4 address or subnet (NETWORK, the address kept as given for a single
     * host and as its network for a subnet), a site (DOMAIN) or "*.site" for the site with its
     * subdomains (DOMAIN_SUFFIX). Anything else throws IllegalArgumentException.
     */
    fun parse(entry: String): DirectRouteEntry {
        val value = entry.trim().lowercase(Locale.ROOT)
        if (value.firstOrNull()?.isDigit() == true && value.all { it.isDigit() || it == '.' || it == '/' }) {
            val network = TunnelRoutes.parseNetwork(value)
                ?: throw IllegalArgumentException("Некорректный адрес: $entry")
            if (!value.contains('/')) return DirectRouteEntry(value, DirectRouteEntry.Kind.NETWORK)
            val b = network.base
            return DirectRouteEntry("${b shr 24}.${b shr 16 and 255}.${b shr 8 and 255}.${b and 255}/${network.prefix}", DirectRouteEntry.Kind.NETWORK)
        }
        if (value.startsWith("*.") && HOST.matches(value.substring(2))) {
            return DirectRouteEntry(value, DirectRouteEntry.Kind.DOMAIN_SUFFIX)
        }
        if (HOST.matches(value)) return DirectRouteEntry(value, DirectRouteEntry.Kind.DOMAIN)
        throw IllegalArgumentException("Некорректный адрес: $entry")
    }

    /**
     * The Xray config with [entries] routed to a "direct" freedom outbound ahead of its own rules.
     * Throws when an entry is invalid or the config is not an Xray config with outbounds.
     */
    fun apply(xrayConfig: String, entries: List<String>): String {
        val parsed = entries.map { parse(it) }
        if (parsed.isEmpty()) return xrayConfig
        return editConfig(xrayConfig) { root ->
            val outbounds = root.getJSONArray("outbounds")
            if ((0 until outbounds.length()).none { outbounds.getJSONObject(it).optString("tag") == "direct" }) {
                outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            }
            val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
            val rules = JSONArray()
            val ips = parsed.filter { it.kind == DirectRouteEntry.Kind.NETWORK }.map { it.value }
            val domains = parsed.filter { it.kind != DirectRouteEntry.Kind.NETWORK }.map {
                if (it.kind == DirectRouteEntry.Kind.DOMAIN) "full:${it.value}" else "domain:${it.value.removePrefix("*.")}"
            }
            if (ips.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("ip", JSONArray(ips)).put("outboundTag", "direct"))
            if (domains.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("domain", JSONArray(domains)).put("outboundTag", "direct"))
            val existing = routing.optJSONArray("rules") ?: JSONArray()
            for (i in 0 until existing.length()) rules.put(existing.get(i))
            routing.put("rules", rules)
        }
    }

    /**
     * Edits an Xray config as JSON. The unquoted Sollalia port placeholder is not JSON, so it is
     * swapped for a unique string while [edit] runs and put back after.
     */
    internal fun editConfig(config: String, edit: (JSONObject) -> Unit): String {
        val marker = "\"gfi-port-${UUID.randomUUID()}\""
        val root = JSONObject(config.replace("__SOLLALIA_PORT__", marker))
        edit(root)
        return root.toString().replace(marker, "__SOLLALIA_PORT__")
    }
}
