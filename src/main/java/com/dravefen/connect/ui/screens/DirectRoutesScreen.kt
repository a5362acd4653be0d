package com.dravefen.connect.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectMode
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore
import com.dravefen.connect.ui.theme.GfiPalette
import kotlinx.coroutines.CoroutineScope

@Composable fun DirectRoutesScreen(app: AppState, onBack: () -> Unit) {}
@Composable fun DirectRoutesIconContent(cidr: String, palette: GfiPalette) {}
