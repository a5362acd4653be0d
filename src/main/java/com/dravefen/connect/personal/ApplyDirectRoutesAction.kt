package com.dravefen.connect.personal

import androidx.compose.runtime.MutableState
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionState

/** "Применить сейчас" in the direct-routes saved dialog: reconnects so the saved routes apply. */
class ApplyDirectRoutesAction(val app: AppState, val onBack: () -> Unit, val confirmApply: MutableState<Boolean>, val classId: Int) : () -> Unit {
    override fun invoke() {
        confirmApply.value = false
        // connect() with no target restarts the current target; a disconnected app applies the
        // routes on its next connect.
        if (app.connectionState !is ConnectionState.Disconnected) app.connect()
        onBack()
    }
}
