/*
 * Pads a view by the insets of the system bars, keyboard and display cutout together.
 */
package app.audio;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsHandler implements ActivityResultCallback, OnApplyWindowInsetsListener {
  @Override
  public void onActivityResult(Object result) {
    ((Boolean) result).booleanValue();
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    Insets values = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.displayCutout());
    view.setPadding(values.left, values.top, values.right, values.bottom);
    // Returning CONSUMED stops child views from also applying these insets.
    return WindowInsetsCompat.CONSUMED;
  }
}
