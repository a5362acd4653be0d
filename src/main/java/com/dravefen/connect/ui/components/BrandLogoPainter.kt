/*
 * Holds two drawing functions for the logo, each a (DrawScope) -> Unit that BrandLogo passes to a
 * Canvas as onDraw. Both paint fixed geometry in logo units, measured from the canvas origin and
 * multiplied by scale, so scale must be pixels per logo unit. Colours come only from the palette's
 * ink and accent.
 */
package com.dravefen.connect.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dravefen.connect.ui.theme.GfiPalette

/**
 * Знак-созвездие логотипа: кольцо-контур, внутренний эллипс, три поперечные
 * линии цветом ink и акцентная дуга с двумя узлами. Координаты заданы в
 * единицах логотипа и умножаются на [scale].
 */
internal class BrandLogoPainterSketch(
    private val palette: GfiPalette,
    private val scale: Float,
) : (DrawScope) -> Unit {
    override fun invoke(sketch: DrawScope) {
        val ink = palette.ink
        val accent = palette.accent

        // The ring's bounds start at (8.16, 32.64) and are 102 units square, so its centre is
        // (59.16, 83.64).
        val ring = Offset(8.16f, 32.64f) * scale
        val ringSize = Size(102f, 102f) * scale
        sketch.drawOval(ink, ring, ringSize,
            style = Stroke(width = 3.67f * scale))

        // The inner ellipse spans x 59.74 to 102.58 and shares the ring's vertical extent.
        val upper = Offset(59.74f, 32.64f) * scale
        val arcSize = Size(42.84f, 102f) * scale
        // The cross lines reuse this width.
        val arcStroke = 2.45f * scale
        sketch.drawOval(ink, upper, arcSize, style = Stroke(width = arcStroke))

        // Пары (y, отступ слева); линия симметрична относительно x = 76.16
        listOf(73.82f to 38.2f, 91.16f to 36.16f, 108.5f to 38.2f).forEach { (y, inset) ->
            sketch.drawLine(
                ink,
                Offset(inset * scale, y * scale),
                Offset((152.32f - inset) * scale, y * scale),
                strokeWidth = arcStroke,
            )
        }

        // The curve runs from (50.44, 121.76) to (162.64, 58.52), bent by the control point.
        val streamPath = Path().apply {
            moveTo(50.44f * scale, 121.76f * scale)
            quadraticTo(
                87.16f * scale, 91.16f * scale,
                162.64f * scale, 58.52f * scale,
            )
        }
        sketch.drawPath(streamPath, accent,
            style = Stroke(width = 6.53f * scale,
                cap = StrokeCap.Round))

        // This 15.5-unit dot is centred at (162.64, 58.52), the curve's end.
        val headDot = 15.5f * scale
        sketch.drawOval(accent,
            Offset(154.89f * scale, 50.77f * scale),
            Size(headDot, headDot))

        // Its centre, (50.43, 121.75), sits on the curve's start.
        val tailDot = 11.42f * scale
        sketch.drawOval(accent,
            Offset(44.72f * scale, 116.04f * scale),
            Size(tailDot, tailDot))
    }
}

/** Акцентный хвост логотипа: точка и короткая линия со скруглёнными концами. */
internal class BrandLogoTailSketch(
    private val palette: GfiPalette,
    private val scale: Float,
) : (DrawScope) -> Unit {
    override fun invoke(sketch: DrawScope) {
        val accent = palette.accent
        val dot = 15f * scale
        // The dot's centre lands at (7.5, 102), the line's height.
        sketch.drawOval(accent, Offset(0f, 94.5f * scale), Size(dot, dot))
        val y = 102f * scale
        // Round caps extend 3 units past each end.
        sketch.drawLine(
            accent,
            Offset(19f * scale, y),
            Offset(38f * scale, y),
            strokeWidth = 6f * scale,
            cap = StrokeCap.Round,
        )
    }
}
