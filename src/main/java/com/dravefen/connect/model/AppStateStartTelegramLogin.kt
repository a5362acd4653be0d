/*
 * Polls the auth service with the login token and passes the result to handleAuthResult.
 */
package com.dravefen.connect.model

import androidx.lifecycle.viewModelScope
import com.dravefen.connect.service.AuthApi
import kotlinx.coroutines.launch

fun AppState.startTelegramLogin(token: String) {
    viewModelScope.launch {
        val payload = AuthApi.pollLogin(token)
        handleAuthResult(payload)
    }
}
