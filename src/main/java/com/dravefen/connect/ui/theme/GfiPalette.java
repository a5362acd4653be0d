package com.dravefen.connect.ui.theme;

import androidx.compose.ui.graphics.Color;

/**
 * Immutable set of theme colours with one field per token. Each long holds the packed value that
 * Compose's Color uses, not the hex literal, so compare and print them through the Color helpers.
 */
public final class GfiPalette {
    public final long ink;
    public final long inkSoft;
    public final long accent;
    public final long accentInk;
    public final long good;
    public final long warn;
    public final long mid;
    public final long paper;
    public final long surface;
    public final long surface2;
    public final long muted;
    public final long line;
    public final long lineStrong;

    public final long modeAuto;
    public final long modeMain;
    public final long modeSollalia;
    public final long modeDirect;

    /**
     * All seventeen parameters are long, so two swapped colours still compile. Keep the argument
     * order exactly in step with the field list.
     */
    public GfiPalette(long ink, long inkSoft, long accent, long accentInk,
            long good, long warn, long mid,
            long paper, long surface, long surface2, long muted,
            long line, long lineStrong,
            long modeAuto, long modeMain, long modeSollalia, long modeDirect) {
        this.ink = ink;
        this.inkSoft = inkSoft;
        this.accent = accent;
        this.accentInk = accentInk;
        this.good = good;
        this.warn = warn;
        this.mid = mid;
        this.paper = paper;
        this.surface = surface;
        this.surface2 = surface2;
        this.muted = muted;
        this.line = line;
        this.lineStrong = lineStrong;
        this.modeAuto = modeAuto;
        this.modeMain = modeMain;
        this.modeSollalia = modeSollalia;
        this.modeDirect = modeDirect;
    }

    /**
     * Only accent, ink, line and muted have getters. The other colours are read through the public
     * fields.
     */
    public final long getAccent_0d7_KjU() {
        return this.accent;
    }

    public final long getInk_0d7_KjU() {
        return this.ink;
    }

    public final long getLine_0d7_KjU() {
        return this.line;
    }

    public final long getMuted_0d7_KjU() {
        return this.muted;
    }

    @Override
    public final boolean equals(Object obj) {
        // Null and any object that is not a GfiPalette are unequal. Otherwise each colour is
        // compared in field order, stopping at the first mismatch.
        if (this == obj) return true;
        if (!(obj instanceof GfiPalette)) return false;
        GfiPalette other = (GfiPalette) obj;
        if (!Color.equals_impl0(this.ink, other.ink)) return false;
        if (!Color.equals_impl0(this.inkSoft, other.inkSoft)) return false;
        if (!Color.equals_impl0(this.accent, other.accent)) return false;
        if (!Color.equals_impl0(this.accentInk, other.accentInk)) return false;
        if (!Color.equals_impl0(this.good, other.good)) return false;
        if (!Color.equals_impl0(this.warn, other.warn)) return false;
        if (!Color.equals_impl0(this.mid, other.mid)) return false;
        if (!Color.equals_impl0(this.paper, other.paper)) return false;
        if (!Color.equals_impl0(this.surface, other.surface)) return false;
        if (!Color.equals_impl0(this.surface2, other.surface2)) return false;
        if (!Color.equals_impl0(this.muted, other.muted)) return false;
        if (!Color.equals_impl0(this.line, other.line)) return false;
        if (!Color.equals_impl0(this.lineStrong, other.lineStrong)) return false;
        if (!Color.equals_impl0(this.modeAuto, other.modeAuto)) return false;
        if (!Color.equals_impl0(this.modeMain, other.modeMain)) return false;
        if (!Color.equals_impl0(this.modeSollalia, other.modeSollalia)) return false;
        if (!Color.equals_impl0(this.modeDirect, other.modeDirect)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier chain over every field in declaration order, so it matches
        // equals. The int arithmetic wraps on overflow. Long.hashCode(v) is (int)(v ^ (v >>> 32)).
        // If only ink and inkSoft hashed to 1 and 2, the chain would start at 1*31+2 = 33.
        int result2 = Long.hashCode(this.ink);
        int r = (result2 * 31) + Long.hashCode(this.inkSoft);
        int r2 = (r * 31) + Long.hashCode(this.accent);
        int r3 = (r2 * 31) + Long.hashCode(this.accentInk);
        int r4 = (r3 * 31) + Long.hashCode(this.good);
        int r5 = (r4 * 31) + Long.hashCode(this.warn);
        int r6 = (r5 * 31) + Long.hashCode(this.mid);
        int r7 = (r6 * 31) + Long.hashCode(this.paper);
        int r8 = (r7 * 31) + Long.hashCode(this.surface);
        int r9 = (r8 * 31) + Long.hashCode(this.surface2);
        int r10 = (r9 * 31) + Long.hashCode(this.muted);
        int r11 = (r10 * 31) + Long.hashCode(this.line);
        int r12 = (r11 * 31) + Long.hashCode(this.lineStrong);
        int r13 = (r12 * 31) + Long.hashCode(this.modeAuto);
        int r14 = (r13 * 31) + Long.hashCode(this.modeMain);
        int r15 = (r14 * 31) + Long.hashCode(this.modeSollalia);
        return (r15 * 31) + Long.hashCode(this.modeDirect);
    }

    @Override
    public final String toString() {
        // Each value goes through Color.toString_impl, so the output shows colours, not raw packed
        // longs. Fields appear in constructor order.
        long inkValue = this.ink;
        String inkString = Color.toString_impl(inkValue);
        long inkSoftValue = this.inkSoft;
        String inkSoftString = Color.toString_impl(inkSoftValue);
        long accentValue = this.accent;
        String accentString = Color.toString_impl(accentValue);
        long accentInkValue = this.accentInk;
        String accentInkString = Color.toString_impl(accentInkValue);
        long goodValue = this.good;
        String goodString = Color.toString_impl(goodValue);
        long warnValue = this.warn;
        String warnString = Color.toString_impl(warnValue);
        long midValue = this.mid;
        String midString = Color.toString_impl(midValue);
        long paperValue = this.paper;
        String paperString = Color.toString_impl(paperValue);
        long surfaceValue = this.surface;
        String surfaceString = Color.toString_impl(surfaceValue);
        long surface2Value = this.surface2;
        String surface2String = Color.toString_impl(surface2Value);
        long mutedValue = this.muted;
        String mutedString = Color.toString_impl(mutedValue);
        long lineValue = this.line;
        String lineString = Color.toString_impl(lineValue);
        long lineStrongValue = this.lineStrong;
        String lineStrongString = Color.toString_impl(lineStrongValue);
        long modeAutoValue = this.modeAuto;
        String modeAutoString = Color.toString_impl(modeAutoValue);
        long modeMainValue = this.modeMain;
        String modeMainString = Color.toString_impl(modeMainValue);
        long modeSollaliaValue = this.modeSollalia;
        String modeSollaliaString = Color.toString_impl(modeSollaliaValue);
        long modeDirectValue = this.modeDirect;
        return "GfiPalette(ink=" + inkString + ", inkSoft=" + inkSoftString + ", accent=" + accentString + ", accentInk=" + accentInkString + ", good=" + goodString + ", warn=" + warnString + ", mid=" + midString + ", paper=" + paperString + ", surface=" + surfaceString + ", surface2=" + surface2String + ", muted=" + mutedString + ", line=" + lineString + ", lineStrong=" + lineStrongString + ", modeAuto=" + modeAutoString + ", modeMain=" + modeMainString + ", modeSollalia=" + modeSollaliaString + ", modeDirect=" + Color.toString_impl(modeDirectValue) + ")";
    }
}
