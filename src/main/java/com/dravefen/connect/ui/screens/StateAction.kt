package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.dravefen.connect.model.ConnectionTarget

// One shared state-setting action; classId picks which value is written.
class StateAction(
    private val state: MutableState<Any?>,
    private val classId: Int,
) : (() -> Unit) {
    override fun invoke() {
        // Ids above 21, and negative ids, reach else and clear the value to null, the same as ids
        // 10–17 and 21.
        when (classId) {
            0 -> state.value = false
            1 -> state.value = true
            2 -> state.value = false
            3 -> state.value = false
            // The cast needs a Boolean already in the state. A null or ConnectionTarget left by
            // ids 9–17 or 21 makes it throw.
            4 -> state.value = !(state.value as Boolean)
            5 -> state.value = false
            6 -> state.value = false
            7 -> state.value = true
            8 -> state.value = true
            // This is the only id that writes a non-Boolean, non-null value, so the holder must
            // stay MutableState<Any?>.
            9 -> state.value = ConnectionTarget.PersonalAuto
            10 -> state.value = null
            11 -> state.value = null
            12 -> state.value = null
            13 -> state.value = null
            14 -> state.value = null
            15 -> state.value = null
            16 -> state.value = null
            17 -> state.value = null
            18 -> state.value = true
            19 -> state.value = false
            20 -> state.value = false
            21 -> state.value = null
            else -> state.value = null
        }
    }
}
