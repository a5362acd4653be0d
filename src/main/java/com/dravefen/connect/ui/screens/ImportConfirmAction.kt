/*
 * Confirms an import. It first sets preview to null, then launches importPersonalServers in the
 * given scope, so the merge and save run in a coroutine rather than in the click handler.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImportConfirmAction(
  private val scope: CoroutineScope,
  private val preview: MutableState<Any?>,
  private val incoming: List<PersonalProfile>,
  private val profiles: MutableState<Any?>,
  private val busy: MutableState<Any?>,
  private val store: PersonalProfilesStore,
  private val app: AppState,
  private val loaded: MutableState<Any?>,
  private val error: MutableState<Any?>,
) : Function0<Unit> {
  override operator fun invoke() {
    preview.value = null
    // The import uses the incoming list captured at construction, so clearing preview beforehand
    // does not lose the servers.
    scope.launch {
      importPersonalServers(incoming, profiles, busy, store, app, loaded, error)
    }
  }
}
