/*
 * Chooses a dark or light GfiPalette and builds a Material 3 colour scheme from a few of its
 * colours. It provides both to the content: the full palette through LocalGfiPalette and the
 * scheme through MaterialTheme. Code outside GFIConnectTheme that reads LocalGfiPalette gets the
 * dark default. The light palette is built inline and the dark one comes from darkPalette(); mid
 * is the only colour the two share.
 */
package com.dravefen.connect.ui.theme

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

/** Системное моноширинное семейство. */
val GfiMono: GenericFontFamily = FontFamily.Monospace

/** Палитра экрана; по умолчанию тёмная. */
val LocalGfiPalette = staticCompositionLocalOf { darkPalette() }

/**
 * @param darkTheme `true` — тёмная палитра; `false` — светлая; `null` — по
 * ночному режиму (`UI_MODE_NIGHT`) текущей конфигурации.
 */
@Composable
fun GFIConnectTheme(
    darkTheme: Boolean? = null,
    content: @Composable () -> Unit,
) {
    // An explicit argument wins. With null, only UI_MODE_NIGHT_YES in the current uiMode gives
    // dark, so NIGHT_NO and an undefined night mode both give the light palette.
    val dark = darkTheme ?: ((LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    val palette = if (dark) darkPalette() else GfiPalette(
        ink = GfiColors.inkLight,
        inkSoft = GfiColors.inkSoftLight,
        accent = GfiColors.accentLight,
        accentInk = GfiColors.accentInkLight,
        good = GfiColors.goodLight,
        warn = GfiColors.warnLight,
        mid = GfiColors.mid,
        paper = GfiColors.paperLight,
        surface = GfiColors.surfaceLight,
        surface2 = GfiColors.surface2Light,
        muted = GfiColors.mutedLight,
        line = GfiColors.lineLight,
        lineStrong = GfiColors.lineStrongLight,
        modeAuto = GfiColors.modeAutoLight,
        modeMain = GfiColors.modeMainLight,
        modeSollalia = GfiColors.modeSollaliaLight,
        modeDirect = GfiColors.modeDirectLight,
    )
    // Both branches set the same roles and differ only in the Material base scheme, which fills
    // every role not listed here. onPrimary is the dark paper colour in both.
    val scheme = if (dark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = color(GfiColors.paperDark),
            background = palette.paper,
            onBackground = palette.ink,
            surface = palette.surface,
            onSurface = palette.ink,
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = color(GfiColors.paperDark),
            background = palette.paper,
            onBackground = palette.ink,
            surface = palette.surface,
            onSurface = palette.ink,
        )
    }
    // LocalGfiPalette is a static local, so providing a different palette, as after a light/dark
    // switch, recomposes all of the content, not only the places that read it.
    CompositionLocalProvider(LocalGfiPalette provides palette) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** Тёмная палитра. */
fun darkPalette() = GfiPalette(
    ink = GfiColors.inkDark,
    inkSoft = GfiColors.inkSoftDark,
    accent = GfiColors.accentDark,
    accentInk = GfiColors.accentInkDark,
    good = GfiColors.goodDark,
    warn = GfiColors.warnDark,
    mid = GfiColors.mid,
    paper = GfiColors.paperDark,
    surface = GfiColors.surfaceDark,
    surface2 = GfiColors.surface2Dark,
    muted = GfiColors.mutedDark,
    line = GfiColors.lineDark,
    lineStrong = GfiColors.lineStrongDark,
    modeAuto = GfiColors.modeAutoDark,
    modeMain = GfiColors.modeMainDark,
    modeSollalia = GfiColors.modeSollaliaDark,
    modeDirect = GfiColors.modeDirectDark,
)
