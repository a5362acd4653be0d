package androidx.compose.ui.text.platform;

import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Canvas;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.Shadow;
import androidx.compose.ui.graphics.drawscope.DrawStyle;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.AnnotatedString$Range;
import androidx.compose.ui.text.AnnotatedStringKt;
import androidx.compose.ui.text.EmojiSupportMatch;
import androidx.compose.ui.text.MultiParagraph;
import androidx.compose.ui.text.ParagraphInfo;
import androidx.compose.ui.text.PlatformParagraphStyle;
import androidx.compose.ui.text.PlatformTextStyle;
import androidx.compose.ui.text.SpanStyle;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.UrlAnnotation;
import androidx.compose.ui.text.VerbatimTtsAnnotation;
import androidx.compose.ui.text.font.FontStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.intl.LocaleList;
import androidx.compose.ui.text.platform.extensions.LocaleListHelperMethods;
import androidx.compose.ui.text.style.ColorStyle;
import androidx.compose.ui.text.style.TextDecoration;
import androidx.compose.ui.text.style.TextForegroundStyle;
import androidx.compose.ui.text.style.TextForegroundStyle$Unspecified;
import androidx.compose.ui.text.style.TextGeometricTransform;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.DpKt;
import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import kotlin.collections.EmptyList;

import kotlinx.coroutines.flow.SafeFlow;

/**
 * Static helpers for drawing multi-paragraph text and for building the span-annotated string used
 * by accessibility.
 */
public abstract class EmojiCompatStatus_androidKt {
    public static final ImmutableBool Falsey = new ImmutableBool(false);

    /**
     * Returns false only when the paragraph style sets an emoji support match value of 1. A
     * missing platform style or paragraph style counts as true.
     */
    public static final boolean _access$getHasEmojiCompat(TextStyle textStyle) {
        PlatformTextStyle platformStyle = textStyle.platformStyle;
        PlatformParagraphStyle paragraphStyle;
        EmojiSupportMatch emojiSupportMatch;
        if (platformStyle != null && (paragraphStyle = platformStyle.paragraphStyle) != null) {
            emojiSupportMatch = new EmojiSupportMatch(paragraphStyle.emojiSupportMatch);
        } else {
            emojiSupportMatch = null;
        }
        return !(emojiSupportMatch != null && emojiSupportMatch.value == 1);
    }

    /**
     * Paragraphs are drawn in list order. The canvas is never translated back, so the caller's
     * canvas ends up shifted down by the sum of all paragraph heights.
     */
    public static final void drawParagraphs_7AXcY_I(MultiParagraph multiParagraph, Canvas canvas, Brush brush, float alpha, Shadow shadow, TextDecoration textDecoration, DrawStyle drawStyle, int blendMode) {
        List list = multiParagraph.paragraphInfoList;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ParagraphInfo paragraphInfo = (ParagraphInfo) list.get(i);
            paragraphInfo.paragraph.paint_hn5TExg(canvas, brush, alpha, shadow, textDecoration, drawStyle, blendMode);
            // Each paragraph is drawn below the previous one
            canvas.translate(0.0f, paragraphInfo.paragraph.getHeight());
        }
    }

    /**
     * Applies span styles first, then verbatim TTS ranges, then URL ranges. The flag 33 is
     * Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not widen a span.
     */
    public static final SpannableString toAccessibilitySpannableString(AnnotatedString annotatedString, Density density, SafeFlow safeFlow) {
        String text = annotatedString.text;
        SpannableString spannableString = new SpannableString(text);
        List spanStylesOrNull = annotatedString.spanStylesOrNull;
        List list = EmptyList.INSTANCE;
        if (spanStylesOrNull != null) {
            int size = spanStylesOrNull.size();
            for (int i = 0; i < size; i++) {
                AnnotatedString$Range range = (AnnotatedString$Range) spanStylesOrNull.get(i);
                SpanStyle spanStyle = (SpanStyle) range.item;
                long color_0d7_KjU = spanStyle.textForegroundStyle.getColor_0d7_KjU();
                TextForegroundStyle textForegroundStyle = spanStyle.textForegroundStyle;
                if (!Color.equals_impl0(color_0d7_KjU, textForegroundStyle.getColor_0d7_KjU())) {
                    if (color_0d7_KjU != Color.Unspecified) {
                        textForegroundStyle = new ColorStyle(color_0d7_KjU);
                    } else {
                        textForegroundStyle = TextForegroundStyle$Unspecified.INSTANCE;
                    }
                }
                long color_0d7_KjU2 = textForegroundStyle.getColor_0d7_KjU();
                int start = range.start;
                int end = range.end;
                DpKt.setColor_RPmYEkk(spannableString, color_0d7_KjU2, start, end);
                DpKt.setFontSize_KmRG4DE(spannableString, spanStyle.fontSize, density, start, end);
                FontStyle fontStyle = spanStyle.fontStyle;
                FontWeight fontWeight = spanStyle.fontWeight;
                // A style span is added only if weight or style is set. A missing weight falls
                // back to Normal, and a missing style passes 0.
                if (fontWeight != null || fontStyle != null) {
                    if (fontWeight == null) {
                        fontWeight = FontWeight.Normal;
                    }
                    spannableString.setSpan(new StyleSpan(DpKt.getAndroidTypefaceStyle_FO1MlWM(fontWeight, fontStyle != null ? fontStyle.value : 0)), start, end, 33);
                }
                TextDecoration textDecoration = spanStyle.textDecoration;
                if (textDecoration != null) {
                    int mask = textDecoration.mask;
                    // Tests bit 1 of the mask. A mask of 3 has both bits set and gets both an
                    // underline and a strikethrough.
                    if ((mask | 1) == mask) {
                        spannableString.setSpan(new UnderlineSpan(), start, end, 33);
                    }
                    if ((mask | 2) == mask) {
                        spannableString.setSpan(new StrikethroughSpan(), start, end, 33);
                    }
                }
                TextGeometricTransform textGeometricTransform = spanStyle.textGeometricTransform;
                if (textGeometricTransform != null) {
                    spannableString.setSpan(new ScaleXSpan(textGeometricTransform.scaleX), start, end, 33);
                }
                LocaleList localeList = spanStyle.localeList;
                if (localeList != null) {
                    spannableString.setSpan(LocaleListHelperMethods.INSTANCE.localeSpan(localeList), start, end, 33);
                }
                long background = spanStyle.background;
                // An unspecified background adds no span, so the text keeps whatever background
                // the view draws.
                if (background != Color.Unspecified) {
                    spannableString.setSpan(new BackgroundColorSpan(ColorKt.toArgb_8_81llA(background)), start, end, 33);
                }
            }
        }
        // Only annotations that overlap the range from 0 to the text length are kept.
        int length = text.length();
        List annotations = annotatedString.annotations;
        List ttsRanges;
        if (annotations != null) {
            ArrayList arrayList = new ArrayList(annotations.size());
            int size2 = annotations.size();
            for (int i = 0; i < size2; i++) {
                Object element = annotations.get(i);
                AnnotatedString$Range range = (AnnotatedString$Range) element;
                if (range.item instanceof VerbatimTtsAnnotation
                        && AnnotatedStringKt.intersect(0, length, range.start, range.end)) {
                    arrayList.add(element);
                }
            }
            ttsRanges = arrayList;
        } else {
            ttsRanges = list;
        }
        // When there are no annotations this is the empty list, so the loop does not run.
        int size3 = ttsRanges.size();
        for (int i = 0; i < size3; i++) {
            AnnotatedString$Range range = (AnnotatedString$Range) ttsRanges.get(i);
            Object item = range.item;
            VerbatimTtsAnnotation verbatimTtsAnnotation = item instanceof VerbatimTtsAnnotation ? (VerbatimTtsAnnotation) item : null;
            // The filter above keeps only VerbatimTtsAnnotation items, so this throw is not
            // reached from that list.
            if (verbatimTtsAnnotation == null) {
                throw new StartupException();
            }
            verbatimTtsAnnotation.getClass();
            spannableString.setSpan(new TtsSpan.VerbatimBuilder((String) null).build(), range.start, range.end, 33);
        }
        int length2 = text.length();
        List urlRanges;
        if (annotations != null) {
            ArrayList arrayList2 = new ArrayList(annotations.size());
            int size4 = annotations.size();
            for (int i = 0; i < size4; i++) {
                Object element = annotations.get(i);
                AnnotatedString$Range range = (AnnotatedString$Range) element;
                if (range.item instanceof UrlAnnotation
                        && AnnotatedStringKt.intersect(0, length2, range.start, range.end)) {
                    arrayList2.add(element);
                }
            }
            urlRanges = arrayList2;
        } else {
            urlRanges = list;
        }
        int size5 = urlRanges.size();
        for (int i = 0; i < size5; i++) {
            AnnotatedString$Range range = (AnnotatedString$Range) urlRanges.get(i);
            UrlAnnotation urlAnnotation = (UrlAnnotation) range.item;
            // URLSpans are cached per annotation
            WeakHashMap weakHashMap = (WeakHashMap) safeFlow.block;
            Object urlSpan = weakHashMap.get(urlAnnotation);
            // A span is created only on a cache miss, so repeated calls with the same annotation
            // and the same map reuse one URLSpan. The WeakHashMap drops an entry once its
            // annotation is no longer strongly reachable.
            if (urlSpan == null) {
                urlAnnotation.getClass();
                urlSpan = new URLSpan((String) null);
                weakHashMap.put(urlAnnotation, urlSpan);
            }
            spannableString.setSpan((URLSpan) urlSpan, range.start, range.end, 33);
        }
        return spannableString;
    }
}
