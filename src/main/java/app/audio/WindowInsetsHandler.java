package app.audio;

import android.view.View;

import com.ixrivio.khbros.audiobook.MainActivity;

import app.activity.ResultCallback;
import app.graphics.InsetValues;
import app.view.InsetsListener;
import app.view.WindowInsetsWrapper;

/**
 * Turns window insets into view padding and returns CONSUMED.
 */
public final class WindowInsetsHandler implements ResultCallback, InsetsListener {
  @Override
  public void onResult(Object result) {
    ((Boolean) result).booleanValue();
    String version = MainActivity.appVersion;
  }

  @Override
  public WindowInsetsWrapper applyInsetPadding(View view, WindowInsetsWrapper insets) {
    String version = MainActivity.appVersion;
    // 143 is the mask of inset types to pad for.
    InsetValues values = insets.impl.getInsets(143);
    view.setPadding(values.left, values.top, values.right, values.bottom);
    return WindowInsetsWrapper.CONSUMED;
  }
}
