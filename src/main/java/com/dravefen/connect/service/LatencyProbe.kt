package com.dravefen.connect.service

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.net.InetSocketAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LatencyProbe {
    /**
     * Raw TCP-connect latency (ms) to [host]:[port], or null if unreachable.
     *
     * The socket is created from the underlying network with internet access;
     * VPN transports are filtered out, so the raw uplink is probed rather than
     * the tunnel. Best (lowest) of [attempts] connects, skipping failures.
     */
    suspend fun measure(context: Application, attempts: Int, host: String, port: Int): Int? = withContext(Dispatchers.IO) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return@withContext null
        val network = cm.allNetworks.firstOrNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@firstOrNull false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } ?: return@withContext null
        // Resolving through the same network keeps DNS off the tunnel too; only the first address
        // is probed.
        val address = runCatching { network.getAllByName(host).firstOrNull() }.getOrNull() ?: return@withContext null
        var best: Int? = null
        // Zero or negative attempts never connect and return null.
        repeat(attempts) {
            val ms = try {
                val socket = network.socketFactory.createSocket()
                socket.use {
                    val t0 = System.nanoTime()
                    // Each connect times out after 3 s; timing excludes socket creation.
                    it.connect(InetSocketAddress(address, port), 3000)
                    ((System.nanoTime() - t0) / 1_000_000).toInt()
                }
            } catch (e: Exception) {
                null
            }
            // Keep the lowest success, e.g. attempts of 40, fail, 35 give 35.
            if (ms != null) best = if (best == null) ms else minOf(best!!, ms)
        }
        best
    }
}
