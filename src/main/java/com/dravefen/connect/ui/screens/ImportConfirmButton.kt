/*
 * Renders the confirm button of the import preview as a text button labelled by
 * ImportConfirmLabel. Its click handler is an ImportConfirmAction built from the scope, states,
 * store and incoming list that this class holds.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore

import kotlinx.coroutines.CoroutineScope

internal class ImportConfirmButton(
  private val scope: CoroutineScope,
  private val preview: MutableState<Any?>,
  private val incoming: List<PersonalProfile>,
  private val profiles: MutableState<Any?>,
  private val busy: MutableState<Any?>,
  private val store: PersonalProfilesStore,
  private val app: AppState,
  private val loaded: MutableState<Any?>,
  private val error: MutableState<Any?>,
) {
  @Composable
  operator fun invoke() {
    // A new action is built on each composition with this button's own incoming list. The minimum
    // height keeps the tap target at least 48 dp tall.
    TextButton(onClick = ImportConfirmAction(scope, preview, incoming,
        profiles, busy, store, app, loaded, error),
        modifier = Modifier.heightIn(min = 48.dp),
        content = { ImportConfirmLabel() })
  }
}
