package com.dravefen.connect.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravefen.connect.model.AppAppearance
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.ui.screens.NetworkStatusScreen
import com.dravefen.connect.ui.screens.ProfileScreen
import com.dravefen.connect.ui.theme.GFIConnectTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileAndNetworkScreensTest {
    @get:Rule val compose = createComposeRule()

    // One AppState per JVM: a second construction currently fails in its start-up check
    // (LinkageError from kotlin/ResultKt.kt's isRunning under Robolectric).
    companion object { val app by lazy { AppState(ApplicationProvider.getApplicationContext()) } }

    @Test fun networkScreenListsSubscriptionNodeAndSelectsIt() {
        app.xrayConfigsJSON = """[{"name":"N1","config":"{\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"address\":\"127.0.0.1\",\"port\":9}}]}"}]"""
        app.rebuildNodes()
        val node = app.directNodes.single()
        var picked: ConnectionTarget? = null
        compose.setContent { GFIConnectTheme { NetworkStatusScreen(app, onBack = {}, onSelectNode = { picked = it }) } }
        compose.onNodeWithText(node.displayLabel).performClick()
        assertEquals(ConnectionTarget.Node(node), picked)
    }

    @Test fun profileAppearanceDarkIsSaved() {
        compose.setContent { GFIConnectTheme { ProfileScreen(app, onBack = {}) } }
        compose.onNodeWithText("Тёмное").performScrollTo().performClick()
        assertEquals(AppAppearance.DARK, app.appearance)
        compose.onNodeWithText("Удалить").performScrollTo().performClick()
        compose.onNodeWithText("Удалить аккаунт?").assertExists()
    }
}
