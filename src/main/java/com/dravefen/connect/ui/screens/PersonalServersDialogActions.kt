package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm action of the rename dialog.
 */
internal class RenameConfirmAction(
  private val scope: CoroutineScope,
  private val rename: MutableState<Any?>,
  private val profiles: MutableState<Any?>,
  private val profile: PersonalProfile,
  private val newName: MutableState<Any?>,
  private val busy: MutableState<Any?>,
  private val store: PersonalProfilesStore,
  private val app: AppState,
  private val loaded: MutableState<Any?>,
  private val error: MutableState<Any?>,
) : Function0<Unit> {
  override operator fun invoke() {
    // The dialog closes at once. The rename runs later and reads the name state at that point.
    rename.value = null
    scope.launch {
      renamePersonalServer(profiles, profile, newName, busy, store, app, loaded, error)
    }
  }
}

/** Confirms removal of a server; refused with an error message while deleting isn't allowed. */
internal class RemoveConfirmAction(
  private val canDelete: () -> Boolean,
  private val scope: CoroutineScope,
  private val remove: MutableState<Any?>,
  private val error: MutableState<Any?>,
  private val profiles: MutableState<Any?>,
  private val profile: PersonalProfile,
  private val busy: MutableState<Any?>,
  private val store: PersonalProfilesStore,
  private val app: AppState,
  private val loaded: MutableState<Any?>,
) : Function0<Unit> {
  /**
   * The confirm dialog closes whether or not the removal goes ahead.
   */
  override operator fun invoke() {
    remove.value = null
    // Checked at click time. When it returns false, only the error message is set and the list is
    // left as is.
    if (!canDelete()) {
      error.value = "Отключите VPN перед удалением сервера"
    } else {
      scope.launch {
        removePersonalServer(profiles, profile, busy, store, app, loaded, error)
      }
    }
  }
}
