/*
 * Captures one frame's size, time, style and text lines, and when invoked with a Canvas it draws
 * that frame by passing them to VideoExporter.instance.drawFrame, then returns Unit.
 */
package app.audio;

import android.graphics.Canvas;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

/**
 * Each call draws the captured lines with the same width, height, time and style. The 0.6f level
 * is fixed.
 */
public final class CaptionDrawer extends Lambda implements Function1 {
    public final int width;
    public final int height;
    public final double time;
    public final CaptionStyle style;
    public final List lines;

    public CaptionDrawer(int width, int height, double time, CaptionStyle style, List lines) {
        super(1);
        this.width = width;
        this.height = height;
        this.time = time;
        this.style = style;
        this.lines = lines;
    }

    @Override
    public final Object invoke(Object argument) {
        Canvas canvas = (Canvas) argument;
        // A null canvas throws NullPointerException before anything is drawn, and a non-Canvas
        // argument already fails the cast above.
        Intrinsics.checkNotNullParameter(canvas, "it");
        VideoExporter.instance.drawFrame(canvas, this.width, this.height, this.time, this.style, 0.6f, this.lines);
        return Unit.INSTANCE;
    }
}
