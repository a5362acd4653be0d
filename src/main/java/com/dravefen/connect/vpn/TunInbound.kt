package com.dravefen.connect.vpn

import org.json.JSONObject

/** Вход туннеля: локальный SOCKS-вход, в который hev-socks5-tunnel заводит трафик tun. */
object TunInbound {
    const val SOCKS_PORT = 10808

    /**
     * The config with a SOCKS inbound on 127.0.0.1:[SOCKS_PORT] (UDP on) unless one is there, and
     * [directEntries] sent direct. Other inbounds, such as a personal config's probe, stay.
     */
    fun bridge(config: String, directEntries: List<String>): String {
        val withInbound = DirectRouteResolver.editConfig(config) { root ->
            val inbounds = root.optJSONArray("inbounds") ?: org.json.JSONArray().also { root.put("inbounds", it) }
            val present = (0 until inbounds.length()).any { inbounds.getJSONObject(it).optInt("port") == SOCKS_PORT }
            if (!present) {
                inbounds.put(
                    JSONObject().put("tag", "tun-in").put("listen", "127.0.0.1").put("port", SOCKS_PORT)
                        .put("protocol", "socks").put("settings", JSONObject().put("udp", true)),
                )
            }
        }
        return DirectRouteResolver.apply(withInbound, directEntries)
    }
}
