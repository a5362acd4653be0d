package com.dravefen.connect.ui.screens

import com.dravefen.connect.service.Updater

// Resets the update state to idle.
internal class UpdateBannerReset : Function0<Unit> {
    override operator fun invoke() {
        // Sets Idle unconditionally, replacing whatever state Updater currently holds.
        Updater._state.value = Updater.State.Idle
    }
}
