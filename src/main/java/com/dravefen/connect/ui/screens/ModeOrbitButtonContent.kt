/*
 * Content lambda that takes a Composer as its first argument and renders ModeOrbitButton. It
 * passes the mode, selection flag, colour, click handler and modifier it captured when it was
 * built.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dravefen.connect.model.ConnectMode

internal class ModeOrbitButtonContent(
    private val mode: ConnectMode,
    private val selected: Boolean,
    private val color: Color,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
) : (Any?, Any?) -> Unit {
    /**
     * p1 must be the Composer, or the cast throws.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        // The arguments are fixed for each instance, so showing a different mode or selection
        // state needs a new instance.
        withComposer(p1 as androidx.compose.runtime.Composer) {
            ModeOrbitButton(
                mode,
                selected,
                color,
                onClick,
                modifier,
            )
        }
    }
}
