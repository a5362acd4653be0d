/*
 * Content lambda that casts its first argument to a Composer and renders SollaliaMark with the
 * modifier and both colours it captured when it was built.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier

internal class SollaliaMarkContent(
    private val modifier: Modifier,
    private val fan: Color,
    private val tail: Color,
    private val changed: Int,
) : (Any?, Any?) -> Unit {
    /**
     * p1 must be a Composer, or the cast throws.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        val composer = p1 as androidx.compose.runtime.Composer
        withComposer(composer) {
            SollaliaMark(
                modifier,
                fan,
                tail,
            )
        }
    }
}
