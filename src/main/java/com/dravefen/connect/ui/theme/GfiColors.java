/*
 * Holds the app's colour palette as packed Compose colours: a dark set and a light set with
 * matching names that differ only in the Dark or Light suffix, plus one colour shared by both.
 * Each value is built once, at class initialisation, by Compose's Color factory. The fields are
 * plain longs because that is how Java sees Compose's Color value class.
 */
package com.dravefen.connect.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

/** Colour tokens for the light and dark themes. */
public abstract class GfiColors {
    // --- Dark ---
    public static final long inkDark = ColorKt.Color(0xFFE9ECF2L);
    public static final long inkSoftDark = ColorKt.Color(0xFFB9C1CFL);
    public static final long accentDark = ColorKt.Color(0xFFE08258L);
    public static final long accentInkDark = ColorKt.Color(0xFFB5623FL);
    public static final long goodDark = ColorKt.Color(0xFF7FB88AL);
    public static final long warnDark = ColorKt.Color(0xFFE0524AL);
    public static final long paperDark = ColorKt.Color(0xFF0A121DL);
    public static final long surfaceDark = ColorKt.Color(0xFF121D2EL);
    public static final long surface2Dark = ColorKt.Color(0xFF17233AL);
    public static final long mutedDark = ColorKt.Color(0xFF93989FL);
    /**
     * This is an int literal with the same ARGB layout. The RGB part matches inkDark, but the
     * alpha byte is 0x24 instead of 0xFF, so the divider is the ink tone drawn mostly see-through.
     * lineStrongDark raises the alpha to 0x4C.
     */
    public static final long lineDark = ColorKt.Color(0x24E9ECF2);
    public static final long lineStrongDark = ColorKt.Color(0x4CE9ECF2);

    public static final long modeAutoDark = ColorKt.Color(0xFFF5A623L);
    public static final long modeMainDark = ColorKt.Color(0xFF2ECC71L);
    public static final long modeSollaliaDark = ColorKt.Color(0xFF3B82F6L);
    public static final long modeDirectDark = ColorKt.Color(0xFF8B5CF6L);

    // --- Light ---
    public static final long inkLight = ColorKt.Color(0xFF16233AL);
    public static final long inkSoftLight = ColorKt.Color(0xFF2B3B57L);
    public static final long accentLight = ColorKt.Color(0xFFC96442L);
    public static final long accentInkLight = ColorKt.Color(0xFF7A3A24L);
    public static final long goodLight = ColorKt.Color(0xFF3F8A54L);
    public static final long warnLight = ColorKt.Color(0xFFC23B2FL);
    public static final long paperLight = ColorKt.Color(0xFFEEF1F5L);
    public static final long surfaceLight = ColorKt.Color(0xFFFFFFFFL);
    public static final long surface2Light = ColorKt.Color(0xFFF4F6F9L);
    public static final long mutedLight = ColorKt.Color(0xFF6B6A65L);
    public static final long lineLight = ColorKt.Color(0x1F16233A);
    public static final long lineStrongLight = ColorKt.Color(0x4816233A);

    public static final long modeAutoLight = ColorKt.Color(0xFFE08A1EL);
    public static final long modeMainLight = ColorKt.Color(0xFF2E9E57L);
    public static final long modeSollaliaLight = ColorKt.Color(0xFF2A6FD0L);
    public static final long modeDirectLight = ColorKt.Color(0xFF7C4DD6L);

    // Shared by both themes
    public static final long mid = ColorKt.Color(0xFFD3A24AL);
}
