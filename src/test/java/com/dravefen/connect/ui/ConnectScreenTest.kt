package com.dravefen.connect.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectMode
import com.dravefen.connect.ui.screens.ConnectScreen
import com.dravefen.connect.ui.theme.GFIConnectTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConnectScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun modeButtonSetsModeAndReserveAsksFirst() {
        val app = AppState(ApplicationProvider.getApplicationContext())
        rule.setContent { GFIConnectTheme { ConnectScreen(app, onOpenNetworkStatus = {}, onOpenProfile = {}) } }
        rule.onNodeWithText("Отключено").assertExists()
        rule.onNodeWithText("Выбор сервера и настройки").assertExists()
        rule.onNodeWithText("Основной").performClick()
        rule.runOnIdle { assertEquals(ConnectMode.MAIN, app.connectMode) }
        rule.onNodeWithContentDescription("Резервный канал").performClick()
        rule.onNodeWithText("Переключиться на резервный канал?").assertExists()
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText("Переключиться на резервный канал?").assertDoesNotExist()
    }
}
