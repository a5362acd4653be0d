/*
 * Saves a changed include-in-auto flag for one profile, shaped as a suspend block for launch.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore
import kotlinx.coroutines.CoroutineScope

internal class PersonalServersToggleAction(
    private val profiles: MutableState<List<PersonalProfile>>,
    private val profile: PersonalProfile,
    private val value: Boolean,
    private val busy: MutableState<Boolean>,
    private val store: PersonalProfilesStore,
    private val app: AppState,
    private val loaded: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Reads profiles.value when the block runs and replaces every entry whose id matches. For
        // example, [1:false, 2:false] with id 2 set to true gives [1:false, 2:true].
        val mapped = profiles.value.map {
            if (it.id == profile.id) it.copy(includeInAuto = value) else it
        }
        // The whole mapped list is saved even when no id matched.
        savePersonalServers(busy, store, profiles, app, loaded, error, mapped)
    }
}
