/*
 * Two helpers: isRunning asks ActivityManager whether the given service class is among the running
 * services, and toHexKey turns a Base64 key into lowercase hex, two digits per byte.
 */
package com.dravefen.connect.vpn

import android.app.ActivityManager
import android.content.Context
import android.util.Base64

public fun isRunning(context: Context, service: Class<*>): Boolean {
    val names = setOf<String>(service.getName())
    val activityManager = context.getSystemService(ActivityManager::class.java)
    return activityManager != null && activityManager.getRunningServices(Int.MAX_VALUE).find { names.contains(it.service.className) } != null
}

public fun toHexKey(base64Key: String): String {
    return Base64.decode(base64Key, 0).joinToString("") { byte ->
        "%02x".format(byte)
    }
}
