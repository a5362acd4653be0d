package com.dravefen.connect.service

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure parser for the VPN node catalog.
 *
 * Every node config is an Xray JSON whose top-level `outbounds` array holds
 * the node's server address (vnext/servers or a settings-level address).
 * The cascade node is identified by name and its config is kept as is.
 */
object SubscriptionCatalog {
    data class Parsed(val cascade: String?, val nodes: List<DirectNode>)

    /** Outbound protocols that carry no server endpoint; such outbounds are
     *  skipped when looking for a node's address. */
    val NON_SERVER_PROTOCOLS = setOf("freedom", "blackhole", "dns")

    /** Maps the raw catalog JSON string (a JSON array of {name, config}
     *  entries) into a cascade config string and a list of [DirectNode]s.
     *  Malformed input or an unexpected shape yields an empty [Parsed]
     *  (never throws). */
    fun parse(json: String?): Parsed {
        if (json == null) return Parsed(null, emptyList())
        /**
         * Malformed text or a top-level JSON object rather than an array makes the JSONArray
         * constructor throw, which becomes an empty result.
         */
        val array = runCatching { JSONArray(json) }.getOrNull()
            ?: return Parsed(null, emptyList())

        val nodes = mutableListOf<DirectNode>()
        var cascade: String? = null

        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            // optString yields "" for a missing key, so entries without a config are dropped here.
            val config = entry.optString("config").takeIf { it.isNotEmpty() } ?: continue
            val name = entry.optString("name")

            // The cascade entry is matched by exact name and its config is never parsed or
            // checked. If several entries match, the last one wins.
            if (name == "GFI AI Network") {
                cascade = config
                continue
            }

            // A config that is not a JSON object is skipped without error.
            val root = runCatching { JSONObject(config) }.getOrNull() ?: continue
            val outbounds = root.optJSONArray("outbounds") ?: continue

            // Nodes with no usable server address are left out of the list.
            val address = firstProxyAddress(outbounds)
            if (address != null) {
                nodes += DirectNode(address, config)
            }
        }

        return Parsed(cascade, nodes)
    }

    /** "host:port" of the first server-carrying outbound, checked in order:
     *  settings.vnext[0], settings.servers[0], then settings itself. */
    private fun firstProxyAddress(outbounds: JSONArray): String? {
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            // A missing protocol reads as "", which is not in the set, so that outbound is still
            // inspected.
            if (outbound.optString("protocol").lowercase() in NON_SERVER_PROTOCOLS) continue
            val settings = outbound.optJSONObject("settings") ?: continue
            settings.optJSONArray("vnext")?.optJSONObject(0)?.let { server ->
                val address = server.optString("address")
                // optInt gives 0 for a missing or non-numeric port, so port 0 counts as absent and
                // the next source is tried.
                val port = server.optInt("port")
                // For example, address "example.com" and port 443 give "example.com:443".
                if (address.isNotEmpty() && port != 0) return "$address:$port"
            }
            settings.optJSONArray("servers")?.optJSONObject(0)?.let { server ->
                val address = server.optString("address")
                val port = server.optInt("port")
                if (address.isNotEmpty() && port != 0) return "$address:$port"
            }
            val address = settings.optString("address")
            val port = settings.optInt("port")
            if (address.isNotEmpty() && port != 0) return "$address:$port"
        }
        return null
    }
}
