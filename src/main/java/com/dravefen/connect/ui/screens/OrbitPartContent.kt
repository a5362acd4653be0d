package com.dravefen.connect.ui.screens

import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.`Pending$keyMap$2`
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.tracing.Trace
import java.io.Serializable
import kotlin.math.MathKt

/**
 * Holds the arguments of one composable call so it can be run again with the same values.
 */
internal class OrbitPartContent(
    private val selected: Boolean,
    private val onClick: Serializable?,
    modifier: Any?,
    changed: Int,
    kind: Int
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * This constructor always sets kind to 1, the selection handle icon case.
     */
    constructor(
        modifier: Modifier,
        onClick: `Pending$keyMap$2`,
        selected: Boolean,
        changed: Int
    ) : this(selected, onClick, modifier, changed, 1)

    private val kind = kind
        get() = field

    private val modifier = modifier
        get() = field

    private val changed = changed
        get() = field

    // kind 0 recomposes the direct orbit button, 1 a selection handle icon, anything else a text field selection handle
    override fun invoke(composer: androidx.compose.runtime.Composer, changedFlags: Int) {
        if (kind == 0) {
            // Each branch casts modifier and onClick to the types its call needs, so a kind that
            // does not match the stored values throws ClassCastException.
            Trace.DirectOrbitButton(
                selected,
                onClick as () -> Unit,
                modifier as Modifier,
                composer,
                Updater.updateChangedFlags(changed or 1)
            )
        } else if (kind == 1) {
            MathKt.SelectionHandleIcon(
                modifier as Modifier,
                onClick as `Pending$keyMap$2`,
                selected,
                composer,
                Updater.updateChangedFlags(changed or 1)
            )
        } else {
            MathKt.TextFieldSelectionHandle(
                selected,
                onClick as ResolvedTextDirection,
                modifier as TextFieldSelectionManager,
                composer,
                Updater.updateChangedFlags(changed or 1)
            )
        }
    }
}
