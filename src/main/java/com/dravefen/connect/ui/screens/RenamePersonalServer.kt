package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore

/** Gives the saved server with the profile's id the entered name and stores the list. */
internal suspend fun renamePersonalServer(
  profiles: MutableState<Any?>,
  profile: PersonalProfile,
  newName: MutableState<Any?>,
  busy: MutableState<Any?>,
  store: PersonalProfilesStore,
  app: AppState,
  loaded: MutableState<Any?>,
  error: MutableState<Any?>,
) {
  // Every entry with that id is renamed. If none matches, the list is saved unchanged. The name is
  // read when this runs, not at click time.
  val merged = (profiles.value as List<PersonalProfile>).map { p ->
    if (p.id == profile.id) p.copy(name = (newName.value as String)) else p
  }
  savePersonalServers(busy, store, profiles, app, loaded, error, merged)
}
