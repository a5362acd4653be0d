/*
 * Waits the given number of seconds, then clears the toast regardless of its content.
 */
package com.dravefen.connect.model

import kotlinx.coroutines.delay

internal suspend fun AppState.clearToastAfter(seconds: Long) {
    delay(seconds * 1000)
    toast = null
}
