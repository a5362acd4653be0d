/*
 * Drives the direct routes screen on its own in a Compose rule. An invalid entry shows an error,
 * two valid entries are added and saved, and choosing Позже closes the screen. backs counts calls
 * of the back callback, and the saved list is read from the same AppState given to the screen.
 */
package com.dravefen.connect.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravefen.connect.model.AppState
import com.dravefen.connect.ui.screens.DirectRoutesScreen
import com.dravefen.connect.ui.theme.GFIConnectTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DirectRoutesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun addSaveAndLater() {
        val app = AppState(ApplicationProvider.getApplicationContext())
        var backs = 0
        rule.setContent { GFIConnectTheme { DirectRoutesScreen(app) { backs++ } } }

        fun add(entry: String) {
            rule.onNode(hasSetTextAction()).performTextInput(entry)
            rule.onNodeWithText("Добавить").performClick()
        }
        add("not an address!")
        rule.onNodeWithText("Некорректный адрес — укажите IP, подсеть или сайт").assertExists()
        // The rejected text stays in the field, so it is cleared before the next entry.
        rule.onNode(hasSetTextAction()).performTextClearance()
        add("10.0.0.0/8")
        add("*.example.com")
        rule.onNodeWithText("Сохранить").performClick()
        rule.onNodeWithText("Настройки сохранены").assertExists()
        // Позже closes the screen with one back call, and the routes stay saved in the order they
        // were added.
        rule.onNodeWithText("Позже").performClick()

        assertEquals(1, backs)
        assertEquals(listOf("10.0.0.0/8", "*.example.com"), app.directRoutes)
    }
}
