package com.dravefen.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AuthStage
import com.dravefen.connect.ui.components.BrandLogo
import com.dravefen.connect.ui.theme.LocalGfiPalette

/** Sign-in: Telegram or email, the wait for Telegram, and the no-subscription retry. */
@Composable fun AuthScreen(app: AppState) {
    val palette = LocalGfiPalette.current
    val stage = app.authStage
    val showEmailLogin = remember { mutableStateOf<Any?>(false) }
    // A Telegram wait that ended in Idle without being cancelled (the cancel action and signOut
    // both cancel loginJob) is the poll's TimedOut: offer the retry then.
    val telegramTimedOut = remember { mutableStateOf(false) }
    val lastStage = remember { arrayOf(stage) }
    LaunchedEffect(stage) {
        telegramTimedOut.value = stage == AuthStage.Idle && lastStage[0] == AuthStage.WaitingForTelegram &&
            app.loginJob?.isCancelled == false
        lastStage[0] = stage
        // An email sign-in answered "no subscription": show that state, not the code step again.
        if (stage == AuthStage.NoSubscription) showEmailLogin.value = false
    }
    if (showEmailLogin.value == true) {
        EmailLoginScreen(app, onBack = StateAction(showEmailLogin, 0))
        return
    }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandLogo(68.dp)
        Spacer(Modifier.height(18.dp))
        app.signOutNotice?.let { Text(it, color = palette.warn, fontSize = 13.sp, textAlign = TextAlign.Center) }
        when (stage) {
            AuthStage.WaitingForTelegram -> {
                CircularProgressIndicator(Modifier.size(28.dp), color = palette.accent, strokeWidth = 2.dp)
                Text("Ждём подтверждения в Telegram…", color = palette.inkSoft, textAlign = TextAlign.Center)
                TextButton(onClick = AppAction(app, 1)) { PaletteLabels(palette, 0)(this) }
            }
            AuthStage.NoSubscription -> {
                Text(
                    "У этой учётной записи нет активной подписки.",
                    color = palette.ink,
                    textAlign = TextAlign.Center,
                )
                Button(onClick = AppAction(app, 2), content = AuthScreenComposables.retryLabel.row)
            }
            else -> {
                if (telegramTimedOut.value) {
                    Text("Telegram не подтвердил вход вовремя.", color = palette.muted, fontSize = 13.sp)
                    Button(onClick = AppAction(app, 2), content = AuthScreenComposables.retryLabel.row)
                } else {
                    Button(onClick = AppAction(app, 0), content = AuthScreenComposables.telegramLoginLabel.row)
                }
                OutlinedButton(onClick = StateAction(showEmailLogin, 1), content = AuthScreenComposables.emailLoginLabel.row)
            }
        }
    }
}

/** Email sign-in: request a code for the address, then enter the code from the letter. */
@Composable fun EmailLoginScreen(app: AppState, onBack: () -> Unit) {
    val palette = LocalGfiPalette.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf<Any?>("") }
    val code = remember { mutableStateOf<Any?>("") }
    val message = remember { mutableStateOf<Any?>(null) }
    val busy = remember { mutableStateOf<Any?>(false) }
    val codeSent = remember { mutableStateOf<Any?>(false) }
    val sent = codeSent.value as Boolean
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandLogo(48.dp)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = email.value as String,
            onValueChange = EmailFieldUpdate(email, 0),
            modifier = Modifier.fillMaxWidth(),
            enabled = !sent,
            placeholder = EmailLoginScreenComposables.emailHint.text,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        if (sent) {
            // "изменить" returns to the email step.
            TextButton(onClick = StateAction(codeSent, 2)) { PaletteLabels(palette, 1)(this) }
            OutlinedTextField(
                value = code.value as String,
                onValueChange = EmailFieldUpdate(code, 3),
                modifier = Modifier.fillMaxWidth(),
                label = EmailLoginScreenComposables.codeHint.text,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        Button(
            onClick = SendCodeAction(scope, busy, message, app, codeSent, email, code),
            modifier = Modifier.fillMaxWidth(),
            enabled = !(busy.value as Boolean),
        ) { Text(if (sent) "Войти" else "Получить код") }
        (message.value as String?)?.let {
            Text(it, color = palette.muted, fontSize = 12.5.sp, textAlign = TextAlign.Center)
        }
        TextButton(onClick = onBack) { PaletteLabels(palette, 2)(this) }
    }
}
