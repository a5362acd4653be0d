/*
 * Resolves host through one specific Android Network and returns its IPv4 addresses as strings,
 * without duplicates, as a Callable task.
 */
package com.dravefen.connect.vpn

import android.net.Network
import java.net.Inet4Address
import java.util.concurrent.Callable

internal class NetworkIpv4Lookup(
    private val network: Network,
    private val host: String,
) : Callable<List<String>> {

    override fun call(): List<String> {
        val addresses = network.getAllByName(host)
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
        return addresses.distinct()
    }
}
