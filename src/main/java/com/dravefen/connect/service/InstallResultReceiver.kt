/*
 * Turns PackageInstaller status broadcasts for an update install into Updater.publishInstallResult
 * calls: null for success or abort, and a message for any other failure. When user action is
 * pending, it instead launches the installer's confirmation activity and publishes nothing.
 */
package com.dravefen.connect.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the PackageInstaller result for an update install.
 *
 * STATUS_PENDING_USER_ACTION carries a confirmation Intent, which is launched
 * so the user can confirm the install.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra gives -1, which matches no listed case and so is reported as a
        // failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, -1
        )
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                Updater.publishInstallResult(null)
            // An aborted install is published like a success, with null and no error message.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                Updater.publishInstallResult(null)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // NEW_TASK is required because the activity is started from a receiver's context,
                // not an activity.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                confirm?.let { context.startActivity(it) }
            }
            else -> {
                // Falls back to a fixed Russian message when the installer gives no status text.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Не удалось установить обновление"
                Updater.publishInstallResult(msg)
            }
        }
    }
}
