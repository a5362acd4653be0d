/*
 * Renders one row of a lazy list of CIDR strings, looked up by index. Each row shows the text in
 * the palette's ink colour beside a 48 dp icon button, and tapping that button copies the row's
 * CIDR into the shared draft state.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dravefen.connect.ui.theme.GfiPalette

class DirectRoutesItem(
    val items: List<String>,
    val palette: GfiPalette,
    val draft: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be below items.size, or the lookup throws IndexOutOfBoundsException.
        val cidr = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text all the width left over after the fixed 48 dp button.
            Text(cidr, Modifier.weight(1f), color = palette.ink)
            // Keyed on cidr, the remembered click lambda is rebuilt only when the row shows a
            // different entry.
            IconButton(
                onClick = remember(cidr) { { draft.value = cidr } },
                modifier = Modifier.size(48.dp),
            ) {
                DirectRoutesIconContent(cidr, palette)
            }
        }
    }
}
