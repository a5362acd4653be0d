/*
 * Renders one row of the direct-node list with a divider under it. Tapping the row reports that
 * node, wrapped as ConnectionTarget.Node, through onSelect. The row shows the node's label, its
 * latency read from app state by endpoint, and a check mark when the app's current target matches
 * this node.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.ConnectionTarget
import com.dravefen.connect.service.DirectNode
import com.dravefen.connect.ui.theme.GfiMono
import com.dravefen.connect.ui.theme.GfiPalette

@Composable
internal fun LazyItemScope.NetworkStatusItemContent(
    items: List<DirectNode>,
    index: Int,
    app: AppState,
    onSelect: (ConnectionTarget) -> Unit,
    p: GfiPalette
) {
    // The caller must pass an index inside items, or this lookup throws.
    val node = items[index]
    // A null result means no latency is stored for this endpoint, and the row shows a dash.
    val lat = app.nodeLatency[node.endpoint]
    Row(
        Modifier.fillMaxWidth().clickable { onSelect(ConnectionTarget.Node(node)) }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Dns, null, Modifier.size(15.dp), tint = p.muted)
        Text(node.displayLabel, Modifier.weight(1f), color = p.ink, fontSize = 14.sp)
        // For example, 85 renders as "85 мс" in the good colour, 250 in the mid colour, and a
        // missing value as a muted dash.
        Text(
            lat?.let { "$it мс" } ?: "—",
            color = when {
                lat == null -> p.muted
                // The test is strict, so exactly 100 falls to the mid colour.
                lat < 100   -> p.good
                else        -> p.mid
            },
            fontSize = 12.sp, fontFamily = GfiMono
        )
        // A new Node wrapper is compared with the stored target, so the check mark depends on how
        // ConnectionTarget.Node defines equality.
        if (app.target == ConnectionTarget.Node(node))
            Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = p.accent)
    }
    // The divider is drawn after every row, including the last.
    Box(Modifier.fillMaxWidth().height(1.dp).background(p.line, RectangleShape))
}
