/*
 * Adapts one captured value to two callback interfaces, each method casting it to the type it
 * needs.
 */
package com.dravefen.connect.vpn

import androidx.activity.result.ActivityResultCallback
import androidx.compose.runtime.State

import renreNo.DialerController

class SocketProtector(private val captured: kotlin.Any?) : ActivityResultCallback<kotlin.Any?>, DialerController {

    /**
     * Reads the State at call time, so its current function receives the result.
     */
    override fun onActivityResult(it: kotlin.Any?) { ((captured as State<kotlin.Any?>).value as (kotlin.Any?) -> Unit)(it) }

    /** Передаёт дескриптор сокета в функцию protect. */
    override fun protectFd(fd: Long): Boolean { val function = captured as (Int) -> Boolean; return function.invoke(fd.toInt()) }
}
