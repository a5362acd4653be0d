/*
 * Runs one Updater check with the argument false.
 */
package com.dravefen.connect.model

import com.dravefen.connect.service.Updater

internal suspend fun checkForUpdates() {
    Updater.check(false)
}
