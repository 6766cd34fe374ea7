package app.audio;

import android.view.View;

import com.ixrivio.khbros.audiobook.MainActivity;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Turns window insets into view padding and returns CONSUMED.
 */
public final class WindowInsetsHandler implements ActivityResultCallback, OnApplyWindowInsetsListener {
  @Override
  public void onActivityResult(Object result) {
    ((Boolean) result).booleanValue();
    String version = MainActivity.appVersion;
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    String version = MainActivity.appVersion;
    // 143 is the mask of inset types to pad for.
    Insets values = insets.getInsets(143);
    view.setPadding(values.left, values.top, values.right, values.bottom);
    return WindowInsetsCompat.CONSUMED;
  }
}
