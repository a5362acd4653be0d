/*
 * Wraps the personal servers refresh as a suspend function of CoroutineScope so it can be handed
 * straight to launch as its block. Invoking it forwards the captured state to
 * personalServersScreenRefresh.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore
import kotlinx.coroutines.CoroutineScope

internal class PersonalServersRefreshAction(
    private val app: AppState,
    private val store: PersonalProfilesStore,
    private val profiles: MutableState<List<PersonalProfile>>,
    private val loaded: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        personalServersScreenRefresh(app, store, profiles, loaded, error)
    }
}
