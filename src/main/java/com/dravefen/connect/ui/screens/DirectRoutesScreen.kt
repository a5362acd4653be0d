/*
 * Keeps an editable copy of the saved direct routes in a snapshot list and adds entries only after
 * DirectRouteResolver accepts them. The whole list is written in one call on Save. One nullable
 * error string is shared by add, save and the text field. A successful save sets confirmApply,
 * which opens the apply dialog; its confirm button comes from DirectRoutesApplyButton with classId
 * 0.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dravefen.connect.model.AppState
import com.dravefen.connect.ui.theme.GfiPalette
import com.dravefen.connect.ui.theme.LocalGfiPalette
import com.dravefen.connect.vpn.DirectRouteResolver

/**
 * Direct routes: addresses that bypass the tunnel. Entries are edited as a draft list and stored
 * with [AppState.saveDirectRoutes]; the saved dialog offers to reconnect now or later.
 */
@Composable fun DirectRoutesScreen(app: AppState, onBack: () -> Unit) {
    val palette = LocalGfiPalette.current
    // Seeded once from app.directRoutes. remember has no key, so the list is not re-read while the
    // screen stays composed, and additions and deletions stay local until save() runs.
    val routes = remember { mutableStateListOf<String>().apply { addAll(app.directRoutes) } }
    val draft = remember { mutableStateOf("") }
    val showHelp = remember { mutableStateOf<Any?>(false) }
    val confirmApply = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Adds the trimmed field text, and blank input is ignored with no message. The stored value is
    // the parsed form, not the typed text, and duplicates are compared in that form, so an entry
    // already present just clears the field. The 100 limit is checked only for new values: with
    // 100 routes, re-adding an existing one still succeeds, while a new one sets the limit error
    // and keeps the text in the field.
    fun add() {
        val entry = draft.value.trim()
        if (entry.isEmpty()) return
        val value = try {
            DirectRouteResolver.parse(entry).value
        } catch (_: IllegalArgumentException) {
            // A rejected entry keeps the draft so it can be corrected, and typing again clears
            // this error.
            error = "Некорректный адрес — укажите IP, подсеть или сайт"
            return
        }
        if (value !in routes) {
            if (routes.size >= 100) {
                error = "Можно сохранить не больше 100 маршрутов"
                return
            }
            routes.add(value)
        }
        draft.value = ""
        error = null
    }

    // Sends a snapshot copy of the list. Only IllegalArgumentException is caught, and its message
    // becomes the error. The apply dialog opens only after the call returns normally.
    fun save() {
        try {
            app.saveDirectRoutes(routes.toList())
            error = null
            confirmApply.value = true
        } catch (e: IllegalArgumentException) {
            error = e.message
        }
    }

    Column(
        Modifier.fillMaxSize().background(palette.paper).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ProfileScreenBackIcon(palette)() }
            Text("Прямые маршруты", style = MaterialTheme.typography.titleLarge, color = palette.ink)
        }
        Text("Эти адреса открываются напрямую, мимо туннеля.", color = palette.inkSoft)
        // This is only a notice: adding, removing and saving stay enabled for company accounts.
        if (app.corporate != null) {
            Text("Для аккаунта компании прямые маршруты не используются.", color = palette.warn)
        }
        TextButton(onClick = StateAction(showHelp, 4), content = DirectRoutesScreenComposables.subdomainHelpLabel.row)
        // showHelp holds Any?, so only the Boolean true shows the text.
        if (showHelp.value == true) {
            Text(
                "site.ru — только этот адрес. *.site.ru — сайт и все его поддомены (например, m.site.ru). " +
                    "IP и подсети (10.0.0.0/8) идут мимо туннеля на любом канале; " +
                    "сайты с поддоменами резервный канал не поддерживает.",
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it; error = null },
                modifier = Modifier.weight(1f),
                placeholder = DirectRoutesScreenComposables.routeHint.text,
                singleLine = true,
                isError = error != null,
            )
            Button(onClick = ::add, content = DirectRoutesScreenComposables.addLabel.row)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows are addressed by position with no key, so a removal shifts every later row up
            // one index.
            items(routes.size) { index ->
                val scope = this
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f)) { DirectRoutesItem(routes, palette, draft)(scope, index) }
                    // The index is checked against the current size because the click runs after
                    // composition, and the list may have shrunk by then. Removal touches only the
                    // local list until Save.
                    IconButton(onClick = { if (index < routes.size) routes.removeAt(index) }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Удалить ${routes[index]}", tint = palette.muted)
                    }
                }
            }
        }
        Button(onClick = ::save, modifier = Modifier.fillMaxWidth(), content = DirectRoutesScreenComposables.saveLabel.row)
    }

    // Shown only after a successful save. Dismissing by tapping outside clears the flag and leaves
    // the screen open.
    if (confirmApply.value) {
        AlertDialog(
            onDismissRequest = { confirmApply.value = false },
            title = DirectRoutesScreenComposables.savedTitle.text,
            text = DirectRoutesScreenComposables.savedMessage.text,
            confirmButton = { DirectRoutesApplyButton(app, onBack, confirmApply, 0)() },
            dismissButton = {
                TextButton(onClick = ClearConfirmAndBack(onBack, confirmApply), content = DirectRoutesScreenComposables.laterLabel.row)
            },
        )
    }
}

/** The icon inside a row's button that copies the entry back into the field for editing. */
@Composable fun DirectRoutesIconContent(cidr: String, palette: GfiPalette) {
    // Naming the entry in the description lets accessibility services tell each edit icon apart.
    Icon(Icons.Outlined.Edit, contentDescription = "Изменить $cidr", tint = palette.muted)
}
