/*
 * Resets the confirmation flag to false and then calls onBack, as one reusable callback.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState

class ClearConfirmAndBack(
    val onBack: () -> Unit,
    val confirmApply: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmApply.value = false
        onBack()
    }
}
