/*
 * Renders one personal server profile as a list row with its name, protocol and address, an
 * include-in-auto switch, and connect, rename and delete buttons. The row shares screen state with
 * its caller through MutableState holders. busy disables the switch and all three buttons, loaded
 * gates connect, and error is passed on to the toggle and delete handlers. The switch launches a
 * PersonalServersToggleAction in the given scope. The buttons only write the chosen profile or
 * target into connect, rename or remove for other code to act on.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore
import com.dravefen.connect.ui.theme.GfiPalette
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Built with the screen's state and called once per list position. The row reads items by index,
 * while the toggle rewrites the separate profiles state.
 */
internal class PersonalServersItem(
    private val items: List<PersonalProfile>,
    private val palette: GfiPalette,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val profiles: MutableState<List<PersonalProfile>>,
    private val store: PersonalProfilesStore,
    private val app: AppState,
    private val loaded: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val canDelete: () -> Boolean,
    private val connect: MutableState<ConnectionTarget?>,
    private val rename: MutableState<PersonalProfile?>,
    private val remove: MutableState<PersonalProfile?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise this throws IndexOutOfBoundsException.
        val profile = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = profile.name,
                color = palette.ink,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "${profile.protocol.uppercase(Locale.ROOT)} · ${profile.host}:${profile.port}",
                color = palette.muted,
                fontSize = 12.sp,
            )
            Row(
                modifier = Modifier.heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label takes all remaining width, which pushes the switch to the end of the
                // row.
                Text(
                    text = "Участвует в Авто",
                    modifier = Modifier.weight(1f),
                    color = palette.ink,
                    fontSize = 13.sp,
                )
                // Shows includeInAuto from items, so the switch flips only once the list is
                // recomposed with the saved value.
                Switch(
                    checked = profile.includeInAuto,
                    // Saves the updated "include in auto" flag in the background.
                    onCheckedChange = { value ->
                        scope.launch(
                            block = PersonalServersToggleAction(profiles, profile, value, busy, store, app, loaded, error),
                        )
                    },
                    enabled = !busy.value,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Connect needs the list loaded, no save running, no corporate connection set and
                // corporate security available. If any one fails, only this button is disabled.
                val connectEnabled = loaded.value && !busy.value &&
                    app.corporate == null &&
                    !app.corporateSecurityUnavailable
                // Writing the target is the whole action here, and nothing connects in this row.
                TextButton(
                    onClick = { connect.value = ConnectionTarget.Personal(profile.id, profile.name) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = connectEnabled,
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.muted),
                ) {
                    ConnectButtonLabel()
                }
                // Rename and delete, unlike connect, stay enabled before loading finishes and
                // while a corporate connection is set.
                TextButton(
                    onClick = { rename.value = profile },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !busy.value,
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.muted),
                ) {
                    RenameButtonLabel()
                }
                // remember keyed on canDelete and profile reuses the click handler across
                // recompositions and builds a new one when either changes.
                TextButton(
                    onClick = remember(canDelete, profile) { DeleteProfileAction(canDelete, profile, error, remove) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !busy.value,
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.muted),
                ) {
                    DeleteButtonLabel()
                }
            }
        }
    }
}
