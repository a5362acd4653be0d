/*
 * Collects flow values and routes each one into a target chosen by classId: a permission intent to
 * an activity result launcher, an interaction into a list of active interactions, a number into a
 * motion duration scale, or a pair's first element to another collector. The consent field holds
 * whichever target that case casts to, so classId and the object passed in must match or the cast
 * fails at runtime.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.dravefen.connect

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.MotionDurationScaleImpl
import kotlinx.coroutines.flow.FlowCollector

class RootNavPermissionCollector(
    private val classId: Int,
    private val consent: Any?,
) : FlowCollector<Any> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any) {
        when (classId) {
            0 -> (consent as ManagedActivityResultLauncher<Intent, *>).launch(value as Intent)
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val interaction = value as Interaction
                val list = consent as SnapshotStateList<Interaction>
                // Start events add themselves, and each end event removes its original start
                // object, so the list holds only interactions still in progress; for example, a
                // Press followed by its Release leaves the list empty, and an Exit whose Enter was
                // never added removes nothing.
                when (interaction) {
                    is HoverInteraction.Enter -> list.add(interaction)
                    is HoverInteraction.Exit -> list.remove(interaction.enter)
                    is FocusInteraction.Focus -> list.add(interaction)
                    is FocusInteraction.Unfocus -> list.remove(interaction.focus)
                    is PressInteraction.Press -> list.add(interaction)
                    is PressInteraction.Release -> list.remove(interaction.press)
                    is PressInteraction.Cancel -> list.remove(interaction.press)
                }
            }
            2 -> {
                val scale = (value as Number).toFloat()
                (consent as MotionDurationScaleImpl).scaleFactor = scale
            }
            else -> {
                // Forwards the first element of each pair downstream.
                val first = (value as Pair<*, *>).first
                (consent as FlowCollector<Any?>).emit(first)
            }
        }
    }
}
