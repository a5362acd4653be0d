/*
 * Draws a round, tappable globe control. An outer box, sized to the orb plus a halo on each side,
 * holds an optional radial glow canvas and then the clickable orb with its shaded fill, border,
 * grid canvas and orbiting dots. isActive takes precedence over isPending when choosing the ring
 * colour, the orbit speed and the dot colours. The glow halo, the lit arc and the second dot
 * appear only when active. One infinite transition runs three rotations all the time, and OrbitDot
 * turns an angle into a pixel offset from the orb's centre.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dravefen.connect.ui.theme.LocalGfiPalette
import kotlin.math.cos
import kotlin.math.sin

// Diameter of the visual orb and the width of the glow halo around it.
val GlobeDiameter = 190.dp
/**
 * The halo is added on both sides of the outer box, so with the defaults the box is 190 + 2 × 26 =
 * 242 dp across.
 */
val GlobeHalo = 26.dp

@Composable
fun GlobeButton(
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Color? = null,
    diameter: Dp = GlobeDiameter,
    isPending: Boolean = false,
) {
    val palette = LocalGfiPalette.current
    val glow = accent ?: palette.accent
    // Active uses the full glow colour and pending uses the glow at 45% alpha. Otherwise the ring
    // falls back to the palette's strong line colour.
    val ring = if (isActive) glow else if (isPending) glow.copy(alpha = 0.45f) else palette.lineStrong
    // Converted once here because the background brush below needs pixel coordinates outside any
    // draw scope.
    val diameterPx = with(LocalDensity.current) { diameter.toPx() }

    // Slow rotation when idle, faster when active/pending.
    val transition = rememberInfiniteTransition(label = "globe")
    // All three animations run whatever the state is; isActive and isPending only choose which
    // angle drives the dots. This one makes a full turn every 5.5 s.
    val spinSlow by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(5500, easing = LinearEasing), RepeatMode.Restart),
        label = "slow",
    )
    val spinFast by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart),
        label = "fast",
    )
    // Runs from 0 to -360 degrees, so this dot circles opposite to the other one, one turn every
    // 3.6 s.
    val spinRev by transition.animateFloat(
        initialValue = 0f, targetValue = -360f,
        animationSpec = infiniteRepeatable(tween(3600, easing = LinearEasing), RepeatMode.Restart),
        label = "reverse",
    )

    Box(
        modifier = modifier.size(diameter + GlobeHalo * 2),
        contentAlignment = Alignment.Center,
    ) {
        // ── radial glow behind ───────────────────────────────────────────────
        if (isActive) {
            Canvas(Modifier.fillMaxSize()) {
                val r = size.minDimension / 2f
                // inner is the orb's edge as a fraction of the halo radius: 95 dp / 121 dp ≈ 0.785
                // with the defaults. The gradient stays transparent up to about 0.74, peaks at the
                // orb edge and fades out at the box edge, so the glow shows only outside the orb.
                val inner = (diameter.toPx() / 2f) / r
                drawCircle(
                    brush = Brush.radialGradient(
                        0f to Color.Transparent,
                        inner * 0.94f to Color.Transparent,
                        inner to glow.copy(alpha = 0.34f),
                        1f to Color.Transparent,
                        center = center, radius = r,
                    ),
                    radius = r,
                    center = center,
                )
            }
        }

        // ── orb (sphere): light from top-left, grid lines, orbiting moon ─────
        val interaction = remember { MutableInteractionSource() }
        // Only the orb itself responds to clicks, not the halo. The fill's highlight centre sits
        // at 32% and 28% of the diameter, up and to the left of the middle.
        Box(
            Modifier
                .size(diameter)
                .clickable(interactionSource = interaction, indication = LocalIndication.current, onClick = onClick)
                .background(
                    // light source fixed top-left → faint "Earth highlight"
                    Brush.radialGradient(
                        colors = listOf(palette.surface2, palette.surface),
                        center = Offset(diameterPx * 0.32f, diameterPx * 0.28f),
                        radius = diameterPx * 0.7f,
                    ),
                    CircleShape,
                )
                .border(width = if (isActive) 1.5.dp else 1.2.dp, color = ring, shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // grid lines
            Canvas(Modifier.size(diameter * 0.6421053f)) {
                // The grid canvas is 0.6421053 × diameter, about 122 dp with the default diameter,
                // giving r ≈ 61 dp.
                val r = size.minDimension / 2f
                val c = Offset(size.width / 2f, size.height / 2f)
                val line = palette.lineStrong
                // outline + meridian + equator
                drawOval(line, topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2), style = Stroke(width = 1.4.dp.toPx()))
                // The meridian is a full-height oval only 0.72 r wide, centred horizontally; the
                // equator on the next line is the same oval turned sideways.
                drawOval(line, topLeft = Offset(c.x - r * 0.36f, c.y - r), size = Size(r * 0.72f, r * 2), style = Stroke(1.1.dp.toPx()))
                drawOval(line, topLeft = Offset(c.x - r, c.y - r * 0.36f), size = Size(r * 2, r * 0.72f), style = Stroke(1.1.dp.toPx()))
                if (isActive) {
                    // partially lit "land mass" arc
                    val path = Path().apply {
                        // The arc runs from the upper left to the lower right, bending through the
                        // control point at the centre.
                        moveTo(c.x - r * 0.75f, c.y - r * 0.35f)
                        quadraticTo(c.x, c.y, c.x + r * 0.65f, c.y + r * 0.5f)
                    }
                    drawPath(path, glow.copy(alpha = 0.7f), style = Stroke(width = 1.6.dp.toPx()))
                }
            }

            // moon(s) on an orbit
            val angle = if (isActive || isPending) spinFast else spinSlow
            // The dots are centred by the orb's contentAlignment and then pushed out by OrbitDot.
            // With the defaults this orbit sits 95 − 6 = 89 dp from the centre.
            OrbitDot(angleDeg = angle, radius = diameter / 2f - 6.dp, color = if (isActive) glow else if (isPending) glow.copy(alpha = 0.6f) else palette.muted, dotSize = 7.dp)
            if (isActive) {
                // takeIf gives null when no accent was passed, so the elvis falls back to
                // accentInk. The inner orbit sits 75 dp out with the defaults.
                OrbitDot(angleDeg = spinRev, radius = diameter / 2f - 20.dp, color = glow.copy(alpha = 0.75f).takeIf { accent != null } ?: palette.accentInk, dotSize = 6.dp)
            }
        }
    }
}

@Composable
fun OrbitDot(angleDeg: Float, radius: Dp, color: Color, dotSize: Dp) {
    // Converts degrees to radians for sin and cos.
    val rad = Math.PI.toFloat() * angleDeg / 180f
    Box(
        modifier = Modifier
            .size(dotSize)
            .offset {
                // x uses sin and y uses −cos, so 0° is at the top and increasing angles move
                // clockwise on screen. For example, 90° gives (rp, 0), directly to the right.
                // Fractional pixels are truncated by toInt.
                val rp = radius.toPx()
                IntOffset(
                    (sin(rad) * rp).toInt(),
                    (-cos(rad) * rp).toInt(),
                )
            }
            .background(color, CircleShape),
    )
}
