/*
 * Content lambda that, when kind is 0, renders DirectOrbitButton with the selection flag, click
 * handler and modifier it captured when it was built.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.ResolvedTextDirection
import java.io.Serializable

internal class OrbitPartContent(
    private val selected: Boolean,
    private val onClick: Serializable?,
    private val modifier: Any?,
    private val changed: Int,
    private val kind: Int
) : (androidx.compose.runtime.Composer, Int) -> Unit {

    // kind 0 recomposes the direct orbit button
    override fun invoke(composer: androidx.compose.runtime.Composer, changedFlags: Int) {
        if (kind == 0) {
            withComposer(composer) {
                // onClick and modifier are stored with loose types and only cast here. A null or
                // mismatched value makes the cast throw during composition, not at construction.
                DirectOrbitButton(
                    selected,
                    onClick as () -> Unit,
                    modifier as Modifier,
                )
            }
        }
    }
}
