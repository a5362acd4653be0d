package com.dravefen.connect.vpn

object TunnelRoutes {

    /**
     * Network address as an unsigned 32-bit value in a Long.
     */
    data class Network(val base: Long, val prefix: Int)

    data class Route(val address: String, val prefixLength: Int)

    public fun defaultRouteExcluding(excluded: List<String>): List<TunnelRoutes.Route> {
        val networks = ArrayList<TunnelRoutes.Network>()
        for (entry in excluded) {
            val network = parseNetwork(entry)
            if (network != null) {
                networks.add(network)
            }
        }
        val denied = networks.toSet()
        if (denied.isEmpty()) {
            return listOf(TunnelRoutes.Route("0.0.0.0", 0))
        }
        val routes = ArrayList<TunnelRoutes.Route>()
        split(0L, 0, denied, routes)
        return routes
    }

    public fun parseNetwork(text: String): TunnelRoutes.Network? {
        val parts = text.trim().split(*charArrayOf('/'))
        val size = parts.size
        if (size < 1 || size > 2) {
            return null
        }
        val address = parts.get(0)
        val chars = charArrayOf('.')
        val octets = address.trim().split(*chars)
        if (octets.size != 4) {
            return null
        }
        var base = 0L
        for (part in octets) {
            val octet = part.toIntOrNull() ?: return null
            if (octet < 0 || octet >= 256) {
                return null
            }
            // Builds a*2^24 + b*2^16 + c*2^8 + d from the octets a.b.c.d.
            base = base shl 8 or octet.toLong()
        }
        // A bare address counts as /32, and prefixes outside 0..32 are rejected.
        val prefix: Int
        if (parts.size == 1) {
            prefix = 32
        } else {
            prefix = parts.get(1).toIntOrNull() ?: return null
        }
        if (prefix < 0 || prefix >= 33) {
            return null
        }
        val blockSize = 1L shl 32 - prefix
        return TunnelRoutes.Network(base - base % blockSize, prefix)
    }

    // Рекурсивно делит блок адресов на подсети, пока они пересекаются с исключёнными сетями;
    // блоки, целиком покрытые исключённой сетью, отбрасываются.
    public fun split(base: Long, prefix: Int, denied: Set<TunnelRoutes.Network>, routes: MutableList<TunnelRoutes.Route>) {
        val blockSize = 1L shl 32 - prefix
        if (denied.isNotEmpty()) {
            for (network in denied) {
                val deniedBase = network.base
                // The half-open ranges [base, base+blockSize) and the denied block intersect.
                if (deniedBase < base + blockSize && base < (1L shl 32 - network.prefix) + deniedBase) {
                    var coveredByDenied = false
                    for (other in denied) {
                        if (other.prefix <= prefix) {
                            val otherBase = other.base
                            if (base >= otherBase && base + blockSize <= (1L shl 32 - other.prefix) + otherBase) {
                                coveredByDenied = true
                                break
                            }
                        }
                    }
                    if (coveredByDenied) {
                        return
                    } else {
                        split(base, prefix + 1, denied, routes)
                        split(blockSize / 2 + base, prefix + 1, denied, routes)
                        return
                    }
                }
            }
        }
        routes.add(
            TunnelRoutes.Route(
                "${base shr 24 and 0xffL}.${base shr 16 and 0xffL}.${base shr 8 and 0xffL}.${base and 0xffL}",
                prefix
            )
        )
    }
}
