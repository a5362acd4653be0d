/*
 * Shows the personal servers screen in a Compose rule and checks that text which is not a link is
 * refused at the check step. The error shows, no confirmation appears and the store stays empty.
 * open builds the AppState and sets the screen, and the store is built on the same application
 * context.
 */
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
        // Park the coroutines AppState launches while it is built: this screen does not need them.
        Dispatchers.setMain(StandardTestDispatcher())
        // resetMain in finally restores Main even if the constructor throws; the parked coroutines
        // stay queued because nothing advances that dispatcher.
        val app = try { AppState(context) } finally { Dispatchers.resetMain() }
        compose.setContent { GFIConnectTheme { PersonalServersScreen(app, onBack = {}) } }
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
