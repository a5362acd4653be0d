/*
 * Handles the result of the system VPN permission request: on approval it launches the channel
 * held in VpnController.pendingChannel, and on refusal it drops that channel, records a
 * user-facing error message and marks the status disconnected.
 */
package com.dravefen.connect

import android.content.Context
import android.os.Bundle
import androidx.activity.result.ActivityResult
import com.dravefen.connect.vpn.VpnController
import com.dravefen.connect.vpn.VpnStatus

class RootNavConsentLambda(
    private val context: Context,
    private val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val result = p1 as ActivityResult
                if (result.resultCode == android.app.Activity.RESULT_OK) {
                    val ctx = context
                    // The pending channel is cleared before launch, so a later result cannot
                    // launch the same channel again; if no channel is pending, approval does
                    // nothing.
                    VpnController.pendingChannel?.let { ch ->
                        VpnController.pendingChannel = null
                        VpnController.launch(ctx, ch)
                    }
                } else {
                    VpnController.pendingChannel = null
                    VpnController.lastError = "Подключение отменено — приложению не выдано разрешение системы"
                    VpnController.setStatus(VpnStatus.DISCONNECTED)
                }
                return Unit
            }
            else -> return Unit
        }
    }
}
