package app.audio;

import android.graphics.Canvas;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

/**
 * Each call draws the captured lines with the same left, top, scale and style. The 0.6f argument
 * is fixed.
 */
public final class CaptionDrawer extends Lambda implements Function1 {
    public final int left;
    public final int top;
    public final double scale;
    public final CaptionStyle style;
    public final List lines;

    public CaptionDrawer(int i, int i2, double d, CaptionStyle captionStyle, List list) {
        super(1);
        this.left = i;
        this.top = i2;
        this.scale = d;
        this.style = captionStyle;
        this.lines = list;
    }

    @Override
    public final Object invoke(Object obj) {
        Canvas it = (Canvas) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        VideoExporter.instance.drawFrame(it, this.left, this.top, this.scale, this.style, 0.6f, this.lines);
        return Unit.INSTANCE;
    }
}
