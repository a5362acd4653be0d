/*
 * Opens the pending login URL from AppState with an ACTION_VIEW intent, clearing it first so each
 * URL opens at most once; does nothing when none is pending.
 */
package com.dravefen.connect

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dravefen.connect.model.AppState

fun rootNavOpenLogin(app: AppState, context: Context) {
    val url = app.pendingLoginURL
    app.pendingLoginURL = null
    if (url != null) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
