/*
 * Carries addresses, DNS servers, an optional MTU, allowed IPs and the uapi text for one WireGuard
 * tunnel.
 */
package com.dravefen.connect.vpn

data class WireGuardConfig(
    val addresses: List<String>,
    val dnsServers: List<String>,
    val mtu: Int?,
    val allowedIps: List<String>,
    val uapi: String,
) {
    companion object {
        /** Ключи параметров AmneziaWG. */
        val AMNEZIA_KEYS = listOf(
            "jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "h1", "h2", "h3", "h4",
            "i1", "i2", "i3", "i4", "i5",
        )
    }
}
