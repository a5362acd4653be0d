package com.dravefen.connect.vpn

object TunnelRoutes {

    /**
     * base is a Long, so values above Int.MAX_VALUE stay positive.
     */
    data class Network(val base: Long, val prefix: Int)

    data class Route(val address: String, val prefixLength: Int)
}
