/*
 * Click handler for a two-step email sign-in. While codeSent is false, a press requests a code for
 * the address; once it is true, a press verifies the entered code. It sets busy and clears the
 * message at once, then makes the network call in a coroutine on the given scope. The outcome is
 * written back into the shared states.
 */
package com.dravefen.connect.ui.screens

import com.dravefen.connect.model.AppState
import com.dravefen.connect.service.AuthApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendCodeAction(
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Any?>,
    private val message: androidx.compose.runtime.MutableState<Any?>,
    private val app: AppState,
    private val codeSent: androidx.compose.runtime.MutableState<Any?>,
    private val email: androidx.compose.runtime.MutableState<Any?>,
    private val code: androidx.compose.runtime.MutableState<Any?>,
) : Function0<Unit> {
    override fun invoke() {
        // These are set before launch, so the UI shows the busy state and no old message while the
        // request is pending.
        busy.value = true
        message.value = null
        scope.launch {
            // codeSent chooses the step and must hold a Boolean, or the cast throws.
            if (codeSent.value as Boolean) {
                when (val r = AuthApi.verifyEmailCode(email.value as String, code.value as String)) {
                    is AuthApi.VerifyCodeResult.Ok -> app.handleAuthResult(r.auth)
                    is AuthApi.VerifyCodeResult.InvalidCode -> message.value = "Неверный код."
                    is AuthApi.VerifyCodeResult.Expired -> {
                        // Resetting codeSent makes the next press request a fresh code instead of
                        // verifying again.
                        codeSent.value = false
                        message.value = "Код истёк — запросите новый."
                    }
                    is AuthApi.VerifyCodeResult.NetworkError -> message.value = "Нет связи с сервером."
                }
            } else {
                message.value = when (AuthApi.requestEmailCode(email.value as String)) {
                    AuthApi.RequestCodeResult.SENT -> {
                        // Flipping codeSent here means the next press goes to verification with
                        // the same email state.
                        codeSent.value = true
                        "Если этот адрес есть в списке, код уже отправлен."
                    }
                    AuthApi.RequestCodeResult.INVALID_EMAIL -> "Проверьте адрес — он выглядит некорректно."
                    AuthApi.RequestCodeResult.NETWORK_ERROR -> "Нет связи с сервером. Попробуйте ещё раз."
                }
            }
            // Cleared only after either branch finishes, so busy stays true for the whole call.
            busy.value = false
        }
    }
}
