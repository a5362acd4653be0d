package com.dravefen.connect.ui.screens

import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.tracing.Trace
import com.dravefen.connect.model.ConnectMode

internal class ModeOrbitButtonContent(
    private val mode: ConnectMode,
    private val selected: Boolean,
    private val color: Long,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
) : (Any?, Any?) -> Unit {
    /**
     * p1 must be the Composer. The flags come from the stored changed with bit 0 set, not from p2.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        Trace.ModeOrbitButton_T042LqI(
            mode,
            selected,
            color,
            onClick,
            modifier,
            p1 as androidx.compose.runtime.Composer,
            Updater.updateChangedFlags(changed or 1),
        )
    }
}
