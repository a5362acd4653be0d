package com.dravefen.connect.vpn

object DirectRouteResolver {
    internal data class Plan(
        val entries: List<DirectRouteEntry>,
        val networks: List<String>,
    )

}
