/*
 * Callback that casts each incoming value according to kind, normalises it and writes it into one
 * shared MutableState.
 */
package com.dravefen.connect.ui.screens

import android.content.res.Configuration
import androidx.compose.runtime.MutableState

internal class EmailFieldUpdate(
    private val state: MutableState<Any?>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> state.value = (value as String).trim()
            // Stores a new Configuration built from the given one.
            1 -> state.value = Configuration(value as Configuration)
            2 -> state.value = value as Boolean
            // Keeps only the digits, at most six of them
            3 -> state.value = (value as String).filter(Char::isDigit).take(6)
            4 -> state.value = value as String
            else -> state.value = value as String
        }
    }
}
