/*
 * Draws the outlined back-arrow icon tinted with the palette's ink colour. It has no click handler
 * of its own, and its Russian content description is what screen readers announce.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dravefen.connect.ui.theme.GfiPalette

/** Profile screen composables. */
internal class ProfileScreenBackIcon(
    private val palette: GfiPalette,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Outlined.ArrowBack,
            contentDescription = "Назад",
            tint = palette.ink,
        )
    }
}
