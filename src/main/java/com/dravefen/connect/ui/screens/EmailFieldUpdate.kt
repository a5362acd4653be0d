package com.dravefen.connect.ui.screens

import android.content.res.Configuration
import androidx.compose.runtime.MutableState

/**
 * One setter shared by several fields; kind picks the conversion, and an argument of the wrong
 * type throws ClassCastException.
 */
internal class EmailFieldUpdate(
    private val emailState: MutableState<Any?>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> emailState.value = (p1 as String).trim()
            // Kind 1 stores a new Configuration copied from the argument.
            1 -> emailState.value = Configuration(p1 as Configuration)
            2 -> emailState.value = p1 as Boolean
            // Keeps only the digits, at most six of them
            3 -> emailState.value = (p1 as String).filter(Char::isDigit).take(6)
            4 -> emailState.value = p1 as String
            else -> emailState.value = p1 as String
        }
    }
}
