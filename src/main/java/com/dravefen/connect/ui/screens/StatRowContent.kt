/*
 * Stores StatRow's four arguments and renders StatRow with them in the same order when invoked.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class StatRowContent(
    private val k: String,
    private val v: String,
    private val vColor: Color,
    private val mono: Boolean,
) {
    @Composable
    operator fun invoke() {
        StatRow(k, v, vColor, mono)
    }
}
