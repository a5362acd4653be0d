package com.dravefen.connect

import androidx.compose.runtime.Composable
import com.dravefen.connect.model.AppState

@Composable
fun RootNav(appState: AppState) {
}
