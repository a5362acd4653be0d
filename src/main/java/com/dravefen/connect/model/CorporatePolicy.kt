/*
 * Holds corporate routing and DNS rules read from a "policy" JSON object, and tells callers
 * whether any of them apply. Missing arrays become empty lists and empty strings become null, so
 * the two flags below can test plain emptiness.
 */
package com.dravefen.connect.model

import org.json.JSONArray
import org.json.JSONObject

/** Корпоративные правила. */
data class CorporatePolicy(
    val name: String?,
    val blockGeosite: List<String>,
    val blockDomains: List<String>,
    val allowDomains: List<String>,
    val blockTorrent: Boolean,
    val dohUrl: String?,
    val dohHost: String?,
    val dohIp: String?,
) {
    /**
     * DNS counts only when all three DoH fields are non-blank; a URL and host with an empty IP
     * gives false.
     */
    val hasDns: Boolean get() = !dohUrl.isNullOrBlank() && !dohHost.isNullOrBlank() && !dohIp.isNullOrBlank()
    /**
     * The name is not checked, so a policy with only a name has nothing to apply.
     */
    val hasAnything: Boolean
        get() = hasDns || blockGeosite.isNotEmpty() || blockDomains.isNotEmpty()
            || allowDomains.isNotEmpty() || blockTorrent

    companion object {
        /** Reads the "policy" object of [json] in the form AppState.policyForTunnel writes; null when absent. */
        fun parse(json: JSONObject): CorporatePolicy? {
            val p = json.optJSONObject("policy") ?: return null
            // Without a "dns" object, the safe calls leave all three DoH fields null.
            val dns = p.optJSONObject("dns")
            return CorporatePolicy(
                name = p.optString("name").ifEmpty { null },
                blockGeosite = p.optJSONArray("block_geosite").strings(),
                blockDomains = p.optJSONArray("block_domains").strings(),
                allowDomains = p.optJSONArray("allow_domains").strings(),
                blockTorrent = p.optBoolean("block_torrent"),
                dohUrl = dns?.optString("doh")?.ifEmpty { null },
                dohHost = dns?.optString("host")?.ifEmpty { null },
                dohIp = dns?.optString("ip")?.ifEmpty { null },
            )
        }

        /**
         * A missing key, or a value that is not an array, yields an empty list; otherwise the
         * elements keep their order.
         */
        private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
    }
}
