/*
 * Holds a theme's colours as Compose Color values, each converted once at construction from a
 * packed Long by the top-level color function, so readers get ready Colors and never the raw
 * numbers.
 */
package com.dravefen.connect.ui.theme

import androidx.compose.ui.graphics.Color

class GfiPalette(
    ink: Long, inkSoft: Long, accent: Long, accentInk: Long,
    good: Long, warn: Long, mid: Long,
    paper: Long, surface: Long, surface2: Long, muted: Long,
    line: Long, lineStrong: Long,
    modeAuto: Long, modeMain: Long, modeSollalia: Long, modeDirect: Long,
) {
    /**
     * Inside each initializer the bare name resolves to the constructor parameter, not the
     * property being declared, so every field converts its own Long.
     */
    val ink = color(ink)
    val inkSoft = color(inkSoft)
    val accent = color(accent)
    val accentInk = color(accentInk)
    val good = color(good)
    val warn = color(warn)
    val mid = color(mid)
    val paper = color(paper)
    val surface = color(surface)
    val surface2 = color(surface2)
    val muted = color(muted)
    val line = color(line)
    val lineStrong = color(lineStrong)

    val modeAuto = color(modeAuto)
    val modeMain = color(modeMain)
    val modeSollalia = color(modeSollalia)
    val modeDirect = color(modeDirect)
}

/** A Compose colour from the packed value GfiColors holds. */
fun color(packed: Long) = Color(packed.toULong())
