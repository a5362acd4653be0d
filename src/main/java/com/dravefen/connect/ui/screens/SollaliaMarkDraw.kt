package com.dravefen.connect.ui.screens

import androidx.compose.ui.Actual_jvmKt
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class SollaliaMarkDraw(
    private val fan: Long,
    private val tail: Long,
) : (Any?) -> Unit {
    /**
     * Builds a closed four-sided outline through the corners in the order given.
     */
    private fun fanPath(
        left: Long,
        top: Long,
        right: Long,
        bottom: Long,
    ): AndroidPath {
        val path = ColorKt.Path()
        path.moveTo(Offset.getX_impl(left), Offset.getY_impl(left))
        path.lineTo(Offset.getX_impl(top), Offset.getY_impl(top))
        path.lineTo(Offset.getX_impl(right), Offset.getY_impl(right))
        path.lineTo(Offset.getX_impl(bottom), Offset.getY_impl(bottom))
        path.internalPath.close()
        return path
    }

    private fun scaledOffset(
        scale: Float,
        x: Float,
        y: Float,
    ): Long = Actual_jvmKt.Offset(x * scale, y * scale)

    // Coordinates are laid out on a 122-unit square and scaled to the canvas
    override fun invoke(drawContext: Any?) {
        val context = drawContext as DrawScope
        // The smaller side sets the scale so the whole square fits. On a 244x100 canvas, scale is
        // 100/122, about 0.82.
        val scale = Size.getMinDimension_impl(context.getSize_NH_jbRc()) / 122f
        // Three diamonds stacked 24 units apart from bottom to top. They get more opaque (0.4,
        // 0.72, then full) and thicker (4.5, 5, 5.5 units).
        val rings = listOf(
            Triple(fanPath(scaledOffset(scale, 18f, 86f), scaledOffset(scale, 62f, 72f), scaledOffset(scale, 104f, 86f), scaledOffset(scale, 60f, 100f)), Color.`copy_wmQWz5c$default`(0.4f, fan), scale * 4.5f),
            Triple(fanPath(scaledOffset(scale, 18f, 62f), scaledOffset(scale, 62f, 48f), scaledOffset(scale, 104f, 62f), scaledOffset(scale, 60f, 76f)), Color.`copy_wmQWz5c$default`(0.72f, fan), scale * 5f),
            Triple(fanPath(scaledOffset(scale, 18f, 38f), scaledOffset(scale, 62f, 24f), scaledOffset(scale, 104f, 38f), scaledOffset(scale, 60f, 52f)), fan, scale * 5.5f),
        )
        // The rings are drawn first, so the tail and dots paint over them.
        rings.forEach { (path, color, width) ->
            context.drawPath_LG529CI(
                path,
                color,
                1.0f,
                Stroke(width = width),
                null,
                3,
            )
        }
        val rootDot = scaledOffset(scale, 26f, 104f)
        val memberDot = scaledOffset(scale, 108f, 20f)
        val tailPath = ColorKt.Path()
        tailPath.moveTo(Offset.getX_impl(rootDot), Offset.getY_impl(rootDot))
        // Curves from the lower-left dot to the upper-right dot, bending toward the control point
        // (58, 64).
        tailPath.internalPath.quadTo(
            Offset.getX_impl(scaledOffset(scale, 58f, 64f)),
            Offset.getY_impl(scaledOffset(scale, 58f, 64f)),
            Offset.getX_impl(memberDot),
            Offset.getY_impl(memberDot),
        )
        context.drawPath_LG529CI(
            tailPath,
            tail,
            1.0f,
            Stroke(
                width = scale * 8f,
            ),
            null,
            3,
        )
        // The dots go last to cover the tail's ends. The member dot has radius 8 units and the
        // root dot 5.
        DrawScope.`drawCircle_VaOC9Bg$default`(
            context,
            tail,
            scale * 8f,
            memberDot,
            120,
        )
        DrawScope.`drawCircle_VaOC9Bg$default`(
            context,
            tail,
            scale * 5f,
            rootDot,
            120,
        )
    }
}
