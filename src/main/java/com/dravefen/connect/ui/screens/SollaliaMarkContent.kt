package com.dravefen.connect.ui.screens

import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.tracing.Trace

internal class SollaliaMarkContent(
    private val modifier: Modifier,
    private val fan: Long,
    private val tail: Long,
    private val changed: Int,
) : (Any?, Any?) -> Unit {
    /**
     * p1 must be a Composer and p2 a Number, or the casts throw. The call gets the stored changed
     * flags with bit 0 set.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        val composer = p1 as androidx.compose.runtime.Composer
        (p2 as Number).toInt()
        Trace.SollaliaMark_RIQooxk(
            modifier,
            fan,
            tail,
            composer,
            Updater.updateChangedFlags(changed or 1),
        )
    }
}
