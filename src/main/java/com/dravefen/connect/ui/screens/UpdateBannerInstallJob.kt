/*
 * Suspends while Updater downloads and installs the release carried by an Available update state,
 * using the given context.
 */
package com.dravefen.connect.ui.screens

import android.content.Context
import com.dravefen.connect.service.Updater

internal class UpdateBannerInstallJob(
    private val context: Context,
    private val current: Updater.State.Available,
) {
    suspend operator fun invoke() {
        Updater.downloadAndInstall(context, current.release)
    }
}
