/*
 * A direct-route value paired with how it is matched.
 */
package com.dravefen.connect.vpn

data class DirectRouteEntry(
    val value: String,
    val kind: Kind,
) {
    enum class Kind {
        NETWORK,
        DOMAIN,
        DOMAIN_SUFFIX,
    }
}
