/*
 * Restores a saved personal-profile selection as the connection target after the profiles load in
 * the background. The stored selection is read again after loading, so a change made in the
 * meantime cancels this restore.
 */
package com.dravefen.connect.model

import androidx.lifecycle.viewModelScope
import com.dravefen.connect.personal.PersonalProfilesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun AppState.applySelectedPersonal(selected: String?) {
    viewModelScope.launch {
        val personal = withContext(Dispatchers.IO) {
            runCatching { PersonalProfilesStore(getApplication()).load() }.getOrNull()
        }
        // If the read fails, current is null; any non-null selection then differs from it and the
        // restore is skipped.
        val current = runCatching { SessionStore.prefs.getString("session.selectedPersonal", null) }.getOrNull()
        // Only apply if the stored selection is unchanged and nothing else has taken over the target
        if (current != selected || corporate != null || corporateSecurityUnavailable || target !is ConnectionTarget.Balancer || personal == null) return@launch
        // "auto" becomes PersonalAuto only if some profile is included in auto; otherwise it falls
        // through to a profile whose id is literally "auto".
        val newTarget = when {
            selected == "auto" && personal.isNotEmpty() && personal.any { it.includeInAuto } -> ConnectionTarget.PersonalAuto
            selected == "auto" -> personal.firstOrNull { it.id == selected }?.let { ConnectionTarget.Personal(it.id, it.name) }
            else -> personal.firstOrNull { it.id == selected }?.let { ConnectionTarget.Personal(it.id, it.name) }
        }
        // A selection with no matching profile leaves both targets unchanged.
        if (newTarget != null) {
            target = newTarget
            preferredTarget = newTarget
        }
    }
}
