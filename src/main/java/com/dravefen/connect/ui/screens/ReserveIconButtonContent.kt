/*
 * Stores ReserveIconButton's four arguments as fields and renders it with them in the same order
 * when invoked. The class is private to this file.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class ReserveIconButtonContent(
    private val onClick: () -> Unit,
    private val isActive: Boolean,
    private val modifier: Modifier,
    private val isDenied: Boolean,
) {
    @Composable
    operator fun invoke() {
        ReserveIconButton(onClick, isActive, modifier, isDenied)
    }
}
