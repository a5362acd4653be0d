/*
 * Draws a mark scaled to the canvas: three stacked closed four-point outlines in the fan colour,
 * then a curved tail in the tail colour with a dot at each end. All shapes use one 122-unit design
 * space, and later draws paint over earlier ones.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class SollaliaMarkDraw(
    private val fan: Color,
    private val tail: Color,
) : (Any?) -> Unit {
    /**
     * Joins left, top, right and bottom in order and closes back to left, giving a diamond
     * outline.
     */
    private fun fanPath(
        left: Offset,
        top: Offset,
        right: Offset,
        bottom: Offset,
    ): Path {
        val path = Path()
        path.moveTo(left.x, left.y)
        path.lineTo(top.x, top.y)
        path.lineTo(right.x, right.y)
        path.lineTo(bottom.x, bottom.y)
        path.close()
        return path
    }

    private fun scaledOffset(
        scale: Float,
        x: Float,
        y: Float,
    ): Offset = Offset(x * scale, y * scale)

    // Coordinates are laid out on a 122-unit square and scaled to the canvas
    override fun invoke(drawContext: Any?) {
        val context = drawContext as DrawScope
        // Uses the shorter side so the mark fits any canvas. On a 244×300 canvas the scale is 2,
        // so (18, 86) lands at (36, 172). A zero-size canvas collapses everything to the origin.
        val scale = context.size.minDimension / 122f
        // Each outline sits 24 units above the one before it. From bottom to top, alpha rises 0.4,
        // 0.72, 1 and stroke width rises 4.5, 5, 5.5 units.
        val rings = listOf(
            Triple(fanPath(scaledOffset(scale, 18f, 86f), scaledOffset(scale, 62f, 72f), scaledOffset(scale, 104f, 86f), scaledOffset(scale, 60f, 100f)), fan.copy(alpha = 0.4f), scale * 4.5f),
            Triple(fanPath(scaledOffset(scale, 18f, 62f), scaledOffset(scale, 62f, 48f), scaledOffset(scale, 104f, 62f), scaledOffset(scale, 60f, 76f)), fan.copy(alpha = 0.72f), scale * 5f),
            Triple(fanPath(scaledOffset(scale, 18f, 38f), scaledOffset(scale, 62f, 24f), scaledOffset(scale, 104f, 38f), scaledOffset(scale, 60f, 52f)), fan, scale * 5.5f),
        )
        rings.forEach { (path, color, width) ->
            context.drawPath(
                path,
                color,
                1.0f,
                Stroke(width = width),
                null,
                BlendMode.SrcOver,
            )
        }
        val rootDot = scaledOffset(scale, 26f, 104f)
        val memberDot = scaledOffset(scale, 108f, 20f)
        val tailPath = Path()
        tailPath.moveTo(rootDot.x, rootDot.y)
        // (58, 64) is the control point that bends the tail from the lower-left dot to the
        // upper-right dot.
        tailPath.quadraticTo(
            scaledOffset(scale, 58f, 64f).x,
            scaledOffset(scale, 58f, 64f).y,
            memberDot.x,
            memberDot.y,
        )
        context.drawPath(
            tailPath,
            tail,
            1.0f,
            Stroke(
                width = scale * 8f,
            ),
            null,
            BlendMode.SrcOver,
        )
        // The circles are drawn after the tail stroke so they cover its ends. The upper-right dot
        // has radius 8 units and the lower-left dot has radius 5.
        context.drawCircle(
            tail,
            scale * 8f,
            memberDot,
        )
        context.drawCircle(
            tail,
            scale * 5f,
            rootDot,
        )
    }
}
