/*
 * Builds a status view straight from AppState fields. A latency measurement starts on entry, and
 * the node list is re-sorted into a new list on every recomposition. The health value picks a
 * label and a palette colour. The lazy list puts up to two notice rows ahead of the nodes.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.AppStateNodeLatencyComparator
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.model.NetworkHealth
import com.dravefen.connect.ui.theme.LocalGfiPalette

/**
 * Network status: overall health, nodes online, a refresh action and the subscription's nodes
 * sorted by measured latency (unmeasured last). Tapping a node hands ConnectionTarget.Node to
 * [onSelectNode].
 */
@Composable
fun NetworkStatusScreen(app: AppState, onBack: () -> Unit, onSelectNode: (ConnectionTarget) -> Unit) {
    val palette = LocalGfiPalette.current
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { startLatencyMeasure(app) }
    // The key comparator is nullsLast(naturalOrder()), so null keys go after all others; keys 120,
    // null, 40 come out as 40, 120, null.
    val nodes = app.directNodes.sortedWith(AppStateNodeLatencyComparator(nullsLast(naturalOrder()), app))
    // Used as an expression with no else, so a new NetworkHealth value won't compile until it gets
    // a label here.
    val (healthText, healthColor) = when (app.networkHealth) {
        NetworkHealth.GOOD -> "Сеть работает" to palette.good
        NetworkHealth.DEGRADED -> "Сеть работает с перебоями" to palette.mid
        NetworkHealth.DOWN -> "Сеть недоступна" to palette.warn
        NetworkHealth.UNKNOWN -> "Нет данных" to palette.muted
    }
    Column(Modifier.fillMaxSize().background(palette.paper).padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ProfileScreenBackIcon(palette)() }
            Text("Статус сети", Modifier.weight(1f), color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // The button is disabled and muted while a refresh is in progress, so it takes no taps
            // until that refresh ends.
            IconButton(onClick = AppAction(app, 5), enabled = !app.isRefreshingStatus) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = "Обновить",
                    tint = if (app.isRefreshingStatus) palette.muted else palette.ink,
                )
            }
        }
        Text(healthText, Modifier.padding(vertical = 8.dp), color = healthColor, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        // The total counts every direct node, measured or not.
        StatRowContent("Узлов онлайн", "${app.nodesOnline} из ${app.directNodes.size}", palette.ink, true)()
        app.toast?.let { Text(it, Modifier.padding(vertical = 6.dp), color = palette.inkSoft, fontSize = 12.sp) }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The disconnect note (PaletteLabels id 4) comes first, then the empty-list note (id
            // 3). Both can show together.
            if (app.latencyNeedsDisconnect) item { PaletteLabels(palette, 4)(this) }
            if (nodes.isEmpty()) item { PaletteLabels(palette, 3)(this) }
            // Rows are addressed by index into the sorted copy, with no key.
            items(nodes.size) { index -> NetworkStatusItemContent(nodes, index, app, onSelectNode, palette) }
        }
    }
}
