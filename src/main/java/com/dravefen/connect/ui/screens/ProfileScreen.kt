/*
 * Renders the profile from AppState and swaps in the personal-servers or direct-routes screen
 * whenever subScreen is not 0. Each return to the profile re-reads the personal server count.
 * Settings rows write straight back through AppState's update methods. Account deletion is driven
 * by three shared states. showDeleteConfirm opens the confirm dialog, deleting disables both
 * account buttons and shows a progress bar, and a non-null deleteError opens a failure dialog.
 * trafficText and StatRow format and lay out the label/value lines.
 */
package com.dravefen.connect.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravefen.connect.model.AppAppearance
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.refreshPersonalCount
import com.dravefen.connect.ui.theme.GfiMono
import com.dravefen.connect.ui.theme.LocalGfiPalette
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Profile: account and subscription, company and work window, entries to the personal servers
 * and direct routes screens (shown in place of the profile), appearance and auto-reconnect
 * settings, support link, sign-out and account deletion.
 */
@Composable
fun ProfileScreen(app: AppState, onBack: () -> Unit) {
    // 0 = the profile itself, 1 = personal servers, 2 = direct routes.
    var subScreen by remember { mutableStateOf(0) }
    // Kept above the sub-screens so a deletion in progress survives opening one.
    val scope = rememberCoroutineScope()
    // Set by the delete button and cleared by either dialog button or by dismissing the dialog.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // While true, the sign-out and delete buttons are disabled and a progress bar shows under
    // them.
    val deleting = remember { mutableStateOf(false) }
    // A non-null message opens the failure dialog, and setting it back to null closes that dialog.
    val deleteError = remember { mutableStateOf<String?>(null) }
    // Re-read on return from a sub-screen too, where servers may have been added or removed.
    LaunchedEffect(subScreen) { if (subScreen == 0) app.refreshPersonalCount() }
    // Early return: nothing below composes while a sub-screen is shown, including the dialogs, but
    // their state is kept and they reappear on return.
    if (subScreen != 0) {
        // Registered only in this branch, so system back leaves a sub-screen for the profile
        // instead of calling onBack.
        BackHandler { subScreen = 0 }
        // Only 1 selects personal servers; any other non-zero value shows direct routes.
        if (subScreen == 1) PersonalServersScreen(app, onBack = { subScreen = 0 })
        else DirectRoutesScreen(app, onBack = { subScreen = 0 })
        return
    }

    val palette = LocalGfiPalette.current
    val context = LocalContext.current
    val avatarURI = app.telegramAvatarDataURI
    // Keyed on the URI, so decoding reruns only when the avatar data changes, not on every
    // recomposition.
    val avatar = remember(avatarURI) {
        avatarURI?.let { uri ->
            runCatching {
                // substringAfter returns the whole string when "base64," is absent, so a bare
                // Base64 payload also decodes. Malformed Base64 throws, and runCatching turns that
                // into a null avatar.
                val bytes = Base64.decode(uri.substringAfter("base64,"), Base64.DEFAULT)
                // decodeByteArray gives null for bytes that are not an image, which hides both the
                // picture and its spacer.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    val sub = app.subscription

    Column(Modifier.fillMaxSize().background(palette.paper).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ProfileScreenBackIcon(palette)() }
            Text("Профиль", color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }

        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The spacer sits inside the same check, so the name has no leading gap when there is
            // no avatar.
            if (avatar != null) {
                Image(avatar, null, Modifier.size(40.dp).clip(CircleShape))
                Box(Modifier.size(12.dp))
            }
            // Ensures one leading @: "alice" becomes "@alice", "@alice" stays as it is, and null
            // shows a dash.
            Text(
                app.telegramUsername?.let { if (it.startsWith("@")) it else "@$it" } ?: "—",
                color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            )
        }
        // isActive is three-state. null means unknown and shows a dash in the muted colour rather
        // than "inactive".
        StatRow(
            "Подписка",
            when (sub.isActive) { true -> "Активна"; false -> "Не активна"; null -> "—" },
            when (sub.isActive) { true -> palette.good; false -> palette.warn; null -> palette.muted },
        )
        StatRow(
            "Действует до",
            sub.expiresAt?.let { SimpleDateFormat("dd.MM.yyyy", Locale.US).format(it) } ?: "—",
            palette.ink, mono = true,
        )
        StatRow("Трафик", trafficText(sub.trafficUsedBytes, sub.trafficLimitBytes, sub.isActive), palette.ink, mono = true)
        // The company and work-window rows appear only when AppState has corporate data.
        app.corporate?.let { corp ->
            StatRow("Компания", corp.company ?: "—", palette.ink)
            StatRow("Рабочее окно", app.getWorkWindowText(), palette.ink, mono = true)
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = palette.line)
        // The click only changes subScreen. The next recomposition takes the early return, and
        // coming back to 0 re-runs the count refresh.
        Box(Modifier.fillMaxWidth().clickable { subScreen = 1 }) {
            StatRow("Свои серверы", "${app.personalProfileCount}", palette.ink, mono = true)
        }
        Box(Modifier.fillMaxWidth().clickable { subScreen = 2 }) {
            // The count is simply the size of the route list held in AppState.
            StatRow("Прямые маршруты", "${app.directRoutes.size}", palette.ink, mono = true)
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = palette.line)
        Text("Оформление", color = palette.muted, fontSize = 12.sp)
        for ((value, label) in listOf(
            AppAppearance.SYSTEM to "Как в системе",
            AppAppearance.LIGHT to "Светлое",
            AppAppearance.DARK to "Тёмное",
        )) {
            // The whole row is the selectable target, and the RadioButton has a null onClick. A
            // tap therefore goes through one handler and accessibility sees a single radio item.
            Row(
                Modifier.fillMaxWidth().selectable(
                    selected = app.appearance == value,
                    onClick = { app.updateAppearance(value) },
                    role = Role.RadioButton,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = app.appearance == value, onClick = null)
                Text(label, Modifier.padding(start = 8.dp, top = 10.dp, bottom = 10.dp), color = palette.ink)
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Переподключаться автоматически", Modifier.weight(1f), color = palette.ink)
            Switch(checked = app.autoReconnectEnabled, onCheckedChange = { app.updateAutoReconnect(it) })
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = palette.line)
        TextButton(onClick = ProfileScreenSupportLink(context), content = ProfileScreenComposables.supportLabel.row)
        // A fresh check; a newer release shows its banner on the connect screen.
        TextButton(onClick = { scope.launch { checkForUpdate() } }) { Text("Проверить обновления") }
        // Both account buttons share the deleting flag, so neither can be pressed again while a
        // deletion runs.
        TextButton(onClick = AppAction(app, 6), enabled = !deleting.value) { PaletteLabels(palette, 5)(this) }
        TextButton(onClick = { showDeleteConfirm.value = true }, enabled = !deleting.value) { PaletteLabels(palette, 6)(this) }
        if (deleting.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
    }

    // The dialog closes on dismissal or cancel. The confirm button is handed the scope and all
    // three delete states along with app and palette.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = ProfileScreenComposables.deleteAccountTitle.text,
            text = ProfileScreenComposables.deleteAccountMessage.text,
            confirmButton = { ProfileScreenDeleteDialog(scope, showDeleteConfirm, deleting, app, deleteError, palette)() },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }, content = ProfileScreenComposables.deleteCancelLabel.row) },
        )
    }
    // Separate from the confirm dialog, so a failure message shows even after the confirm dialog
    // is gone.
    deleteError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { deleteError.value = null },
            title = ProfileScreenComposables.deleteFailedTitle.text,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { deleteError.value = null }, content = ProfileScreenComposables.understoodLabel.row) },
        )
    }
}

/** "used из limit ГБ"; no limit → "без ограничений"; nothing known → "—". */
private fun trafficText(used: Long?, limit: Long?, active: Boolean?): String {
    // Divides by 2^30, so the figure is in binary gigabytes with one decimal, e.g. 1_610_612_736
    // bytes gives "1.5".
    fun gb(bytes: Long) = String.format(Locale.US, "%.1f", bytes / 1_073_741_824.0)
    return when {
        // Only a positive limit counts as a limit, and a missing used value counts as 0. Example:
        // used null with a limit of 10 GiB gives "0.0 из 10.0 ГБ". A limit of 0 or below falls
        // through to the later branches.
        limit != null && limit > 0 -> "${gb(used ?: 0)} из ${gb(limit)} ГБ"
        // With no positive limit, a dash appears only when both usage and status are unknown. Used
        // = 5 GiB with a null limit shows "без ограничений".
        used == null && active == null -> "—"
        else -> "без ограничений"
    }
}

/** A label/value line: [k] in muted, [v] in [vColor] (monospace when [mono]), spread apart. */
@Composable
fun StatRow(k: String, v: String, vColor: Color, mono: Boolean = false) {
    val palette = LocalGfiPalette.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(k, color = palette.muted, fontSize = 13.sp)
        // A null fontFamily falls back to the inherited default, so only mono rows change font.
        Text(v, color = vColor, fontSize = 13.sp, fontFamily = if (mono) GfiMono else null)
    }
}
