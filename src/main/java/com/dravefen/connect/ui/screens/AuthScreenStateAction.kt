package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.dravefen.connect.model.ConnectionTarget

// One shared state-setting action; classId picks which value is written.
class AuthScreenStateAction(
    private val showEmailLogin: MutableState<Any?>,
    private val classId: Int,
) : (() -> Unit) {
    override fun invoke() {
        // Ids above 21, and negative ids, reach else and clear the value to null, the same as ids
        // 10–17 and 21.
        when (classId) {
            0 -> showEmailLogin.value = false
            1 -> showEmailLogin.value = true
            2 -> showEmailLogin.value = false
            3 -> showEmailLogin.value = false
            // The cast needs a Boolean already in the state. A null or ConnectionTarget left by
            // ids 9–17 or 21 makes it throw.
            4 -> showEmailLogin.value = !(showEmailLogin.value as Boolean)
            5 -> showEmailLogin.value = false
            6 -> showEmailLogin.value = false
            7 -> showEmailLogin.value = true
            8 -> showEmailLogin.value = true
            // This is the only id that writes a non-Boolean, non-null value, so the holder must
            // stay MutableState<Any?>.
            9 -> showEmailLogin.value = ConnectionTarget.PersonalAuto
            10 -> showEmailLogin.value = null
            11 -> showEmailLogin.value = null
            12 -> showEmailLogin.value = null
            13 -> showEmailLogin.value = null
            14 -> showEmailLogin.value = null
            15 -> showEmailLogin.value = null
            16 -> showEmailLogin.value = null
            17 -> showEmailLogin.value = null
            18 -> showEmailLogin.value = true
            19 -> showEmailLogin.value = false
            20 -> showEmailLogin.value = false
            21 -> showEmailLogin.value = null
            else -> showEmailLogin.value = null
        }
    }
}
