/*
 * Names threads gfi-direct-dns and marks them daemon, so they never hold up process exit.
 */
package com.dravefen.connect.vpn

import java.util.concurrent.ThreadFactory

internal class DirectDnsThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "gfi-direct-dns").apply { isDaemon = true }
}
