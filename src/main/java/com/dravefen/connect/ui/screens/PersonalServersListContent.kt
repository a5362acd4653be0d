/*
 * Serves as the content lambda of a lazy list. When invoked with a LazyListScope, it reads the
 * current profiles list and emits one PersonalServersListItem per entry, passing each row the
 * shared states, scope, store and app.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore
import com.dravefen.connect.ui.theme.GfiPalette

import kotlinx.coroutines.CoroutineScope

/** Fills the server list with one row per saved profile, keyed by the profile id. */
internal class PersonalServersListContent(
  private val profiles: MutableState<Any?>,
  private val palette: GfiPalette,
  private val busy: MutableState<Any?>,
  private val scope: CoroutineScope,
  private val store: PersonalProfilesStore,
  private val app: AppState,
  private val loaded: MutableState<Any?>,
  private val error: MutableState<Any?>,
  private val canDelete: () -> Boolean,
  private val connect: MutableState<Any?>,
  private val rename: MutableState<Any?>,
  private val remove: MutableState<Any?>,
) : Function1<LazyListScope, Unit> {
  override operator fun invoke(it: LazyListScope) {
    // The list is read each time the content lambda runs. A value that is not a List makes the
    // cast throw.
    val list = profiles.value as List<PersonalProfile>
    // Lazy list keys must be unique, so two saved profiles with the same id would fail here.
    // Keying by id lets a row keep its state when entries move.
    it.items(items = list, key = { p -> p.id }) { item ->
      PersonalServersListItem(
        item,
        palette,
        busy,
        scope,
        profiles,
        store,
        app,
        loaded,
        error,
        canDelete,
        connect,
        rename,
        remove
      )
    }
  }
}
