package com.dravefen.connect.personal

import androidx.compose.runtime.MutableState
import com.dravefen.connect.model.AppState

class PersonalProfilesStoreReplace(val app: AppState, val onBack: () -> Unit, val confirmApply: MutableState<Boolean>, val classId: Int) : () -> Unit {
    override fun invoke() {}
}
