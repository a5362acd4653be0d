/*
 * Lays out the brand logo as a row of two canvases, the constellation mark and then the accent
 * tail, both sized from one height.
 */
package com.dravefen.connect.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.dravefen.connect.ui.theme.LocalGfiPalette

/**
 * Логотип высотой [height]: знак-созвездие и акцентный хвост рядом,
 * координаты обоих рисунков масштабируются под высоту.
 */
@Composable
fun BrandLogo(height: Dp, modifier: Modifier = Modifier) {
    val palette = LocalGfiPalette.current
    // Pixels per logo unit: the design is 136 units tall, so 68 dp at density 2 gives 136 px and k
    // = 1.
    val k = with(LocalDensity.current) { height.toPx() } / 136f
    Row(modifier) {
        // The width keeps the mark's 180:136 ratio.
        Canvas(Modifier.size(height * (180f / 136f), height), onDraw = BrandLogoPainterSketch(palette, k))
        Canvas(Modifier.size(height * (38f / 136f), height), onDraw = BrandLogoTailSketch(palette, k))
    }
}
