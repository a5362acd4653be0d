package com.dravefen.connect.vpn

import android.app.ActivityManager
import android.content.Context
import android.util.Base64

public fun isRunning(context: Context, service: Class<*>): Boolean {
    val set = setOf<String>(service.getName())
    val systemService = context.getSystemService(ActivityManager::class.java)
    return systemService != null && systemService.getRunningServices(Int.MAX_VALUE).find { set.contains(it.service.className) } != null
}

public fun toHexKey(str: String): String {
    return Base64.decode(str, 0).joinToString("") { byte ->
        "%02x".format(byte)
    }
}
