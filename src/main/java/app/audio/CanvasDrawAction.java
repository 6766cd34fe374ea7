/*
 * Adapts a one-argument callback to drawing. When invoked, it draws a single frame with the size,
 * scale, style and items captured at construction and a fixed 0.6f value, then returns Unit.
 */
package app.audio;

import android.graphics.Canvas;

import java.util.List;

import kotlin.Unit;

import app.util.CallbackHolder;
import app.util.Job;
import app.util.Preconditions;

/** Renders a frame on an android.graphics.Canvas via the shared CanvasDrawer. */
public final class CanvasDrawAction extends Job implements CallbackHolder {
  public final int width;
  public final int height;
  public final double scale;
  public final RenderSettings style;
  public final List items;

  public CanvasDrawAction(int width, int height, double scale, RenderSettings style, List items) {
    super(1);
    this.width = width;
    this.height = height;
    this.scale = scale;
    this.style = style;
    this.items = items;
  }

  @Override
  public final Object invoke(Object obj) {
    // The argument must be a Canvas. Any other type fails the cast, and a null fails the not-null
    // check before drawing starts.
    Canvas it = (Canvas) obj;
    Preconditions.checkNotNullParameter("it", it);
    CanvasDrawer.INSTANCE.drawFrame(it, width, height, scale, style, 0.6f, items);
    return Unit.INSTANCE;
  }
}
