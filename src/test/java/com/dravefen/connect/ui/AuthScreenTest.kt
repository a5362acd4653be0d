package com.dravefen.connect.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravefen.connect.model.AppState
import com.dravefen.connect.ui.screens.AuthScreen
import com.dravefen.connect.ui.theme.GFIConnectTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun newUserOpensEmailLoginAndComesBack() {
        val app = AppState(ApplicationProvider.getApplicationContext())
        compose.setContent { GFIConnectTheme { AuthScreen(app) } }
        compose.onNodeWithText("Войти через Telegram").assertExists()
        compose.onNodeWithText("Войти через email").performClick()
        compose.onNodeWithText("you@example.com").assertExists()
        compose.onNodeWithText("Получить код").assertExists()
        compose.onNodeWithText("Назад").performClick()
        compose.onNodeWithText("Войти через Telegram").assertExists()
        compose.onNodeWithText("you@example.com").assertDoesNotExist()
    }
}
