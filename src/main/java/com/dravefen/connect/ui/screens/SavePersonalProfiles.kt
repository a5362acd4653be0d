package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.dravefen.connect.personal.ImportedProfile
import com.dravefen.connect.personal.PersonalProfilesStore

/**
 * The shown list is passed as the expected current value; profiles itself is never reassigned
 * here.
 */
fun PersonalProfilesStore.savePersonalProfiles(next: List<ImportedProfile>, profiles: MutableState<List<ImportedProfile>>) {
    // Replaces the stored profiles only if they still match the ones currently shown
    replace(profiles.value, next)
}
