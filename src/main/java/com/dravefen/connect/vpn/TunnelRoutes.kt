package com.dravefen.connect.vpn

object TunnelRoutes {

    /**
     * base is a Long, so values above Int.MAX_VALUE stay positive.
     */
    data class Network(val base: Long, val prefix: Int)

    data class Route(val address: String, val prefixLength: Int)

    public fun defaultRouteExcluding(excluded: List<String>): List<TunnelRoutes.Route> {
        val arrayList = ArrayList<TunnelRoutes.Network>()
        for (str2 in excluded) {
            val network = parseNetwork(str2)
            if (network != null) {
                arrayList.add(network)
            }
        }
        val set = arrayList.toSet()
        if (set.isEmpty()) {
            return listOf(TunnelRoutes.Route("0.0.0.0", 0))
        }
        val arrayList2 = ArrayList<TunnelRoutes.Route>()
        split(0L, 0, set, arrayList2)
        return arrayList2
    }

    public fun parseNetwork(s: String): TunnelRoutes.Network? {
        val list = s.trim().split(*charArrayOf('/'))
        val size = list.size
        if (size < 1 || size > 2) {
            return null
        }
        val str = list.get(0)
        val chars = charArrayOf('.')
        val list2 = str.trim().split(*chars)
        if (list2.size != 4) {
            return null
        }
        var l = 0L
        for (part in list2) {
            val octet = part.toIntOrNull() ?: return null
            if (octet < 0 || octet >= 256) {
                return null
            }
            l = l shl 8 or octet.toLong()
        }
        val i: Int
        if (list.size == 1) {
            i = 32
        } else {
            i = list.get(1).toIntOrNull() ?: return null
        }
        if (i < 0 || i >= 33) {
            return null
        }
        val j = 1L shl 32 - i
        return TunnelRoutes.Network(l - l % j, i)
    }

    // Рекурсивно делит блок адресов на подсети, пока они пересекаются с исключёнными сетями;
    // блоки, целиком покрытые исключённой сетью, отбрасываются.
    public fun split(l: Long, i: Int, set: Set<TunnelRoutes.Network>, arrayList: MutableList<TunnelRoutes.Route>) {
        val j = 1L shl 32 - i
        if (set.isNotEmpty()) {
            for (network in set) {
                val l2 = network.base
                if (l2 < l + j && l < (1L shl 32 - network.prefix) + l2) {
                    var coveredByDenied = false
                    for (network2 in set) {
                        if (network2.prefix <= i) {
                            val base = network2.base
                            if (l >= base && l + j <= (1L shl 32 - network2.prefix) + base) {
                                coveredByDenied = true
                                break
                            }
                        }
                    }
                    if (coveredByDenied) {
                        return
                    } else {
                        split(l, i + 1, set, arrayList)
                        split(j / 2 + l, i + 1, set, arrayList)
                        return
                    }
                }
            }
        }
        arrayList.add(
            TunnelRoutes.Route(
                "${l shr 24 and 0xffL}.${l shr 16 and 0xffL}.${l shr 8 and 0xffL}.${l and 0xffL}",
                i
            )
        )
    }
}
