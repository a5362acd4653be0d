package com.dravefen.connect.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfilesStore
import com.dravefen.connect.ui.screens.PersonalServersScreen
import com.dravefen.connect.ui.theme.GFIConnectTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class PersonalServersScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = PersonalProfilesStore(context)

    private fun open() {
        // AppState's startup check (viewModelScope, Dispatchers.Main) calls kotlin.isRunning(Context),
        // which under Robolectric fails with a LinkageError (classes in package kotlin are not loaded
        // in the sandbox). Park the coroutines launched while it is built on a dispatcher that never
        // runs them; this screen does not need them.
        Dispatchers.setMain(StandardTestDispatcher())
        val app = try { AppState(context) } finally { Dispatchers.resetMain() }
        compose.setContent { GFIConnectTheme { PersonalServersScreen(app, onBack = {}) } }
    }

    @Test
    fun addsServerFromLink() {
        open()
        compose.onNodeWithText("Ссылка на сервер")
            .performTextInput("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=none#Home")
        compose.onNodeWithText("Проверить ссылку").performClick()
        compose.onNodeWithText("Проверка перед добавлением").assertExists()
        compose.onNodeWithText("Добавить").performClick()
        compose.waitUntil(5_000) { store.load().isNotEmpty() }
        compose.onNodeWithText("Home").assertExists()
        val saved = store.load().single()
        assertEquals("Home", saved.name)
        assertEquals("127.0.0.1", saved.host)
    }

    @Test
    fun rejectsNonLink() {
        open()
        compose.onNodeWithText("Ссылка на сервер").performTextInput("hello")
        compose.onNodeWithText("Проверить ссылку").performClick()
        compose.onNodeWithText("Это не ссылка на сервер").assertExists()
        compose.onNodeWithText("Проверка перед добавлением").assertDoesNotExist()
        assertTrue(store.load().isEmpty())
    }
}
