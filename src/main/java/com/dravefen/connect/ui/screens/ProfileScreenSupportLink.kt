/*
 * Opens the support chat link through an ACTION_VIEW intent, usable wherever a no-argument
 * callback is expected.
 */
package com.dravefen.connect.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class ProfileScreenSupportLink(
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_helpdesk")),
        )
    }
}
