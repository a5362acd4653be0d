/*
 * Merges an import into the saved server list, then passes the merged list to savePersonalServers
 * along with the busy, loaded and error states.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore

/** Appends the previewed servers to the saved ones and stores the result. */
internal suspend fun importPersonalServers(
  incoming: List<PersonalProfile>,
  profiles: MutableState<Any?>,
  busy: MutableState<Any?>,
  store: PersonalProfilesStore,
  app: AppState,
  loaded: MutableState<Any?>,
  error: MutableState<Any?>,
) {
  // Plain concatenation keeps order and keeps duplicates: saved [A, B] plus incoming [B, C] gives
  // [A, B, B, C].
  val merged = (profiles.value as List<PersonalProfile>) + incoming
  savePersonalServers(busy, store, profiles, app, loaded, error, merged)
}
