/*
 * Holds the own-servers screen, its small row and label wrappers, and the suspend helpers that
 * load, save and remove profiles. Screen state sits in untyped MutableState holders, and both the
 * screen and the helpers cast them, so every writer must store the type each reader casts to. User
 * actions only fill the preview, rename, remove or connect holder, which opens a dialog. A confirm
 * launches a coroutine on the screen's scope that builds the next list and hands it to
 * savePersonalServers. That call holds busy, which disables the inputs, writes through
 * store.replace on the IO dispatcher, and only then shows the new list.
 */
@file:Suppress("UNCHECKED_CAST")

package com.dravefen.connect.ui.screens

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.model.refreshPersonalCount
import com.dravefen.connect.personal.PersonalImporter
import com.dravefen.connect.personal.PersonalProfile
import com.dravefen.connect.personal.PersonalProfilesStore
import com.dravefen.connect.ui.theme.GfiPalette
import com.dravefen.connect.ui.theme.LocalGfiPalette
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Own servers: add by link or file (with a preview), list with rename / delete / include-in-auto,
 * connect one or "Авто". All screen state lives in `MutableState<Any?>` holders, as the
 * action classes expect; the typed pieces get the same objects through casts.
 */
@Composable fun PersonalServersScreen(app: AppState, onBack: () -> Unit) {
    val palette = LocalGfiPalette.current
    val context = LocalContext.current
    // Coroutines from the confirm actions and the file picker run on this scope, which is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Rebuilt when app changes, so the store follows the current AppState's Application.
    val store = remember(app) { PersonalProfilesStore(app.getApplication<Application>()) }
    // profiles starts empty and loaded starts false, so the auto-connect button stays disabled
    // until a load or save succeeds.
    val profiles = remember { mutableStateOf<Any?>(emptyList<PersonalProfile>()) }
    val loaded = remember { mutableStateOf<Any?>(false) }
    val error = remember { mutableStateOf<Any?>(null) }
    val busy = remember { mutableStateOf<Any?>(false) }
    // A non-empty list here opens the import preview; null or an empty list hides it.
    val preview = remember { mutableStateOf<Any?>(null) }
    val connect = remember { mutableStateOf<Any?>(null) }
    val rename = remember { mutableStateOf<Any?>(null) }
    val remove = remember { mutableStateOf<Any?>(null) }
    var link by remember { mutableStateOf("") }
    // This is a lambda rather than a value, so the connection state is read when a delete is
    // clicked or confirmed, not when the screen was last composed.
    val canDelete = remember(app) { { app.connectionState is ConnectionState.Disconnected } }
    // A corporate account, or unavailable corporate security, hides the link field and import
    // buttons and disables auto-connect. The saved list and its rows stay visible.
    val disabled = app.corporate != null || app.corporateSecurityUnavailable
    // These casts run on each recomposition, so busy must hold a Boolean and profiles a List at
    // all times.
    val isBusy = busy.value as Boolean
    val list = profiles.value as List<PersonalProfile>

    // Runs once per entry into composition, with typed views of the same holders that the rest of
    // the screen reads as Any?.
    LaunchedEffect(Unit) {
        PersonalServersRefreshAction(
            app, store, profiles as MutableState<List<PersonalProfile>>,
            loaded as MutableState<Boolean>, error as MutableState<String?>,
        )(this)
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                openPersonalFile(
                    busy as MutableState<Boolean>, context, uri,
                    preview as MutableState<List<PersonalProfile>>, error as MutableState<String?>,
                )
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(palette.paper).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ProfileScreenBackIcon(palette)() }
            Text("Свои серверы", color = palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        if (disabled) {
            Text("Свои серверы недоступны для этой учётной записи", color = palette.muted)
        } else {
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                modifier = Modifier.fillMaxWidth(),
                label = PersonalServersScreenComposables.linkHint.text,
                singleLine = true,
                enabled = !isBusy,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A parse failure and an empty result give the same message. A non-empty result
                // only opens the preview; nothing is stored until its confirm button is pressed.
                Button(
                    onClick = {
                        val parsed = try {
                            PersonalImporter.parseText(link)
                        } catch (_: Exception) {
                            emptyList()
                        }
                        if (parsed.isEmpty()) {
                            error.value = "Это не ссылка на сервер"
                        } else {
                            error.value = null
                            preview.value = parsed
                        }
                    },
                    enabled = !isBusy && link.isNotBlank(),
                    content = PersonalServersScreenComposables.checkLinkLabel.row,
                )
                // The picker accepts text files and generic binary files.
                OutlinedButton(
                    onClick = { launcher.launch(arrayOf("text/*", "application/octet-stream")) },
                    enabled = !isBusy,
                    content = PersonalServersScreenComposables.importFileLabel.row,
                )
            }
        }
        (error.value as String?)?.let { Text(it, color = palette.warn, fontSize = 13.sp) }
        // Enabled only when the account allows own servers, no save is running, the list has been
        // loaded and at least one profile is marked for auto.
        Button(
            onClick = StateAction(connect, 9),
            modifier = Modifier.fillMaxWidth(),
            enabled = !disabled && !isBusy && (loaded.value as Boolean) && list.any { it.includeInAuto },
            content = PersonalServersScreenComposables.connectAutoLabel.row,
        )
        // Rows come from PersonalServersListContent, which keys each row by profile id.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            content = PersonalServersListContent(
                profiles, palette, busy, scope, store, app, loaded, error, canDelete, connect, rename, remove,
            ),
        )
    }

    // Import preview: edit name / UUID / flag of each server before adding.
    val incoming = preview.value as List<PersonalProfile>?
    if (!incoming.isNullOrEmpty()) {
        AlertDialog(
            onDismissRequest = StateAction(preview, 10),
            title = PersonalServersScreenComposables.importPreviewTitle.text,
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each editor is built with this composition's incoming list and index. An
                    // edit copies that list, replaces one entry and writes the copy back to
                    // preview, which recomposes the dialog with the new values.
                    incoming.forEachIndexed { idx, profile ->
                        OutlinedTextField(
                            value = profile.name,
                            onValueChange = ImportPreviewEdit(incoming, idx, profile, preview, 0),
                            label = PersonalServersScreenComposables.nameHint.text,
                            singleLine = true,
                        )
                        // A parse failure or a missing settings object yields an empty string, and
                        // an empty id hides the field, so the id editor appears only for profiles
                        // that already have one.
                        val uuid = runCatching {
                            JSONObject(profile.outboundJson).getJSONObject("settings").optString("id", "")
                        }.getOrDefault("")
                        if (uuid.isNotEmpty()) {
                            OutlinedTextField(
                                value = uuid,
                                onValueChange = ImportPreviewEdit(incoming, idx, profile, preview, 1),
                                label = PersonalServersScreenComposables.uuidHint.text,
                                singleLine = true,
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Участвует в Авто", modifier = Modifier.weight(1f), fontSize = 13.sp)
                            Switch(
                                checked = profile.includeInAuto,
                                onCheckedChange = ImportPreviewEdit(incoming, idx, profile, preview, 2),
                            )
                        }
                    }
                }
            },
            confirmButton = {
                ImportConfirmButton(scope, preview, incoming, profiles, busy, store, app, loaded, error)()
            },
            dismissButton = {
                TextButton(
                    onClick = StateAction(preview, 11),
                    content = PersonalServersScreenComposables.importCancelLabel.row,
                )
            },
        )
    }

    // Rename: the name field starts from the server's current name.
    val renaming = rename.value as PersonalProfile?
    if (renaming != null) {
        // Created inside the if, so closing the dialog discards any typed text. It is keyed on
        // renaming, so switching to another profile also resets it.
        val newName = remember(renaming) { mutableStateOf<Any?>(renaming.name) }
        // Confirm is disabled while the name is blank, including a name of only whitespace.
        AlertDialog(
            onDismissRequest = StateAction(rename, 12),
            title = PersonalServersScreenComposables.renameTitle.text,
            text = {
                OutlinedTextField(
                    value = newName.value as String,
                    onValueChange = { newName.value = it },
                    label = PersonalServersScreenComposables.nameHint.text,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = RenameConfirmAction(
                        scope, rename, profiles, renaming, newName, busy, store, app, loaded, error,
                    ),
                    enabled = (newName.value as String).isNotBlank(),
                    content = PersonalServersScreenComposables.renameSaveLabel.row,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = StateAction(rename, 13),
                    content = PersonalServersScreenComposables.renameCancelLabel.row,
                )
            },
        )
    }

    val removing = remove.value as PersonalProfile?
    if (removing != null) {
        // RemoveConfirmAction repeats the canDelete check on confirm, so a connection made while
        // this dialog is open still blocks the removal.
        AlertDialog(
            onDismissRequest = StateAction(remove, 14),
            title = PersonalServersScreenComposables.removeTitle.text,
            text = PersonalServersScreenComposables.removeMessage.text,
            confirmButton = {
                TextButton(
                    onClick = RemoveConfirmAction(
                        canDelete, scope, remove, error, profiles, removing, busy, store, app, loaded,
                    ),
                    content = PersonalServersScreenComposables.removeConfirmLabel.row,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = StateAction(remove, 15),
                    content = PersonalServersScreenComposables.removeCancelLabel.row,
                )
            },
        )
    }

    val target = connect.value as ConnectionTarget?
    if (target != null) {
        // The dialog text is the target's title. Confirm starts the connection before it clears
        // the holder.
        AlertDialog(
            onDismissRequest = StateAction(connect, 16),
            text = { Text(target.title, color = palette.ink) },
            confirmButton = {
                TextButton(
                    onClick = {
                        app.connect(target)
                        connect.value = null
                    },
                    content = PersonalServersScreenComposables.connectConfirmLabel.row,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = StateAction(connect, 17),
                    content = PersonalServersScreenComposables.connectCancelLabel.row,
                )
            },
        )
    }
}



/**
 * Each of these four labels runs a row lambda from PersonalServersScreenComposables inside a Row,
 * which supplies the RowScope receiver.
 */
@Composable fun ConnectButtonLabel() {
    Row { PersonalServersScreenComposables.connectLabel.row(this) }
}

@Composable fun RenameButtonLabel() {
    Row { PersonalServersScreenComposables.renameLabel.row(this) }
}

@Composable fun DeleteButtonLabel() {
    Row { PersonalServersScreenComposables.deleteLabel.row(this) }
}

@Composable fun ImportConfirmLabel() {
    Row { PersonalServersScreenComposables.importConfirmLabel.row(this) }
}

/** One list row: [PersonalServersItem] over this single item. */
@Composable fun LazyItemScope.PersonalServersListItem(item: PersonalProfile, palette: GfiPalette, busy: MutableState<Any?>, scope: CoroutineScope, profiles: MutableState<Any?>, store: PersonalProfilesStore, app: AppState, loaded: MutableState<Any?>, error: MutableState<Any?>, canDelete: () -> Boolean, connect: MutableState<Any?>, rename: MutableState<Any?>, remove: MutableState<Any?>) {
    // Passes a one-element list and index 0, so PersonalServersItem sees only this row's profile.
    // The casts give typed views of the same holder objects, so writes through them reach the
    // screen.
    PersonalServersItem(
        listOf(item),
        palette,
        busy as MutableState<Boolean>,
        scope,
        profiles as MutableState<List<PersonalProfile>>,
        store,
        app,
        loaded as MutableState<Boolean>,
        error as MutableState<String?>,
        canDelete,
        connect as MutableState<ConnectionTarget?>,
        rename as MutableState<PersonalProfile?>,
        remove as MutableState<PersonalProfile?>,
    )(this, 0)
}

/**
 * Saves [next] only if the store still holds the shown list (compare-and-set), then shows it.
 * Called with `MutableState<Any?>` holders and with typed ones; both are the same objects.
 */
suspend fun savePersonalServers(busy: MutableState<*>, store: PersonalProfilesStore, profiles: MutableState<*>, app: AppState, loaded: MutableState<*>, error: MutableState<*>, next: List<PersonalProfile>) {
    // busy is set before anything else and cleared in finally, so it drops after success, a store
    // error or cancellation alike.
    val busyState = busy as MutableState<Any?>
    val errorState = error as MutableState<Any?>
    busyState.value = true
    try {
        // removePersonalServer and importPersonalServers build next from profiles.value and call
        // here with no suspension in between, so expected is the list that next was derived from.
        val expected = profiles.value as List<PersonalProfile>
        withContext(Dispatchers.IO) { store.replace(expected, next) }
        (profiles as MutableState<Any?>).value = next
        (loaded as MutableState<Any?>).value = true
        errorState.value = null
        // App-side names and the count are updated only after the store call returns and the new
        // list is shown.
        app.updatePersonalNames(next)
        app.refreshPersonalCount()
    } catch (e: CancellationException) {
        // Rethrown so a cancelled scope ends the coroutine instead of showing an error; the shown
        // list and loaded flag are left untouched. Any other exception, or an
        // IllegalStateException with no message, gets the generic text.
        throw e
    } catch (e: Exception) {
        // The store's own messages (list changed, file not replaced) are already user texts.
        errorState.value = (e as? IllegalStateException)?.message
            ?: "Не удалось сохранить список — откройте экран заново"
    } finally {
        busyState.value = false
    }
}

suspend fun removePersonalServer(profiles: MutableState<*>, profile: PersonalProfile, busy: MutableState<*>, store: PersonalProfilesStore, app: AppState, loaded: MutableState<*>, error: MutableState<*>) {
    // Drops every profile with this id. If none matches, next equals the current list and is still
    // saved. Example: ids a, b, c with profile b give a, c.
    val next = (profiles.value as List<PersonalProfile>).filter { it.id != profile.id }
    savePersonalServers(busy, store, profiles, app, loaded, error, next)
}

/**
 * On failure the previous list and loaded flag stay as they were, so a failed first load leaves
 * loaded false. busy is not touched here.
 */
suspend fun personalServersScreenRefresh(app: AppState, store: PersonalProfilesStore, profiles: MutableState<List<PersonalProfile>>, loaded: MutableState<Boolean>, error: MutableState<String?>) {
    try {
        // The store is read on the IO dispatcher, and the state writes happen after withContext
        // returns.
        val list = withContext(Dispatchers.IO) { store.load() }
        profiles.value = list
        loaded.value = true
        error.value = null
        app.updatePersonalNames(list)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        error.value = "Не удалось прочитать свои серверы"
    }
}

/** Delete button of a row: opens the delete confirm, or explains why deleting is refused now. */
class DeleteProfileAction(val canDelete: () -> Boolean, val profile: PersonalProfile, val error: MutableState<String?>, val remove: MutableState<PersonalProfile?>) : () -> Unit {
    /**
     * Refuses with a message while the VPN is not disconnected. Otherwise setting remove opens the
     * confirm dialog for this profile, where the check runs again.
     */
    override fun invoke() {
        if (!canDelete()) {
            error.value = "Отключите VPN перед удалением сервера"
        } else {
            remove.value = profile
        }
    }
}
