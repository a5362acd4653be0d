package com.dravefen.connect.vpn

/** Варианты канала VPN. */
sealed class VpnChannel {
    /**
     * sollaliaKey and policyJson may be null. Every variant carries its own direct-route plan and
     * corporate flag.
     */
    data class Main(
        val xrayConfig: String,
        val sollaliaKey: String?,
        val policyJson: String?,
        val directRoutes: DirectRouteResolver.Plan,
        val corporate: Boolean,
    ) : VpnChannel()

    data class Personal(
        val profileIds: List<String>,
        val auto: Boolean,
        val directRoutes: DirectRouteResolver.Plan,
        val corporate: Boolean,
    ) : VpnChannel()

    data class Reserve(
        val wgQuickConfigs: List<String>,
        val directRoutes: DirectRouteResolver.Plan,
        val corporate: Boolean,
    ) : VpnChannel()
}
