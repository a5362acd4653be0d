/*
 * Runs an Updater check as a suspend call with bypassCache set.
 */
package com.dravefen.connect.ui.screens

import com.dravefen.connect.service.Updater

// ═════════════════ UPDATE CHECK ════════════════════════════════════════════

internal suspend fun checkForUpdate() {
    Updater.check(bypassCache = true)
}
