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

@Composable fun PersonalServersScreen(app: AppState, onBack: () -> Unit) {}
@Composable fun ConnectButtonLabel() {}
@Composable fun RenameButtonLabel() {}
@Composable fun DeleteButtonLabel() {}
@Composable fun ImportConfirmLabel() {}
@Composable fun PersonalServersScreenItems_4(item: PersonalProfile, palette: GfiPalette, busy: MutableState<Any?>, scope: CoroutineScope, profiles: MutableState<Any?>, store: PersonalProfilesStore, app: AppState, loaded: MutableState<Any?>, error: MutableState<Any?>, canDelete: () -> Boolean, connect: MutableState<Any?>, rename: MutableState<Any?>, remove: MutableState<Any?>) {}
suspend fun savePersonalServers(busy: MutableState<*>, store: PersonalProfilesStore, profiles: MutableState<*>, app: AppState, loaded: MutableState<*>, error: MutableState<*>, next: List<PersonalProfile>) {}
suspend fun removePersonalServer(profiles: MutableState<*>, profile: PersonalProfile, busy: MutableState<*>, store: PersonalProfilesStore, app: AppState, loaded: MutableState<*>, error: MutableState<*>) {}
suspend fun personalServersScreenRefresh(app: AppState, store: PersonalProfilesStore, profiles: MutableState<List<PersonalProfile>>, loaded: MutableState<Boolean>, error: MutableState<String?>) {}
class DeleteProfileAction(val canDelete: () -> Boolean, val profile: PersonalProfile, val error: MutableState<String?>, val remove: MutableState<PersonalProfile?>) : () -> Unit { override fun invoke() {} }
