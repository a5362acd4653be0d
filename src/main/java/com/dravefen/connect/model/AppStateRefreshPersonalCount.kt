/*
 * Loads the personal profiles on the IO dispatcher and stores how many there are in the state.
 */
package com.dravefen.connect.model

import androidx.lifecycle.viewModelScope
import com.dravefen.connect.personal.PersonalProfilesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun AppState.refreshPersonalCount() {
    viewModelScope.launch {
        val count = withContext(Dispatchers.IO) {
            runCatching { PersonalProfilesStore(getApplication()).load().size }.getOrNull()
        }
        // A failed load yields null, which keeps the previous count instead of resetting it.
        count?.let { personalProfileCount = it }
    }
}
