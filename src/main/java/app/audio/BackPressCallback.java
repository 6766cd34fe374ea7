/*
 * Receives the page's answer to a back press and sends the activity's task to the background
 * unless the trimmed answer is exactly "1"; a null answer also backgrounds the task.
 */
package app.audio;

import kotlin.text.StringsKt;
import android.app.Activity;
import android.webkit.ValueCallback;

import com.ixrivio.khbros.audiobook.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class BackPressCallback implements ValueCallback {
   public final MainActivity activity;

   public BackPressCallback(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onReceiveValue(Object value) {
	String result = (String) value;
	Activity activity = this.activity;
	// The page answers "1" when it handled the back press itself.
	if (!Intrinsics.areEqual(result != null ? StringsKt.trim(result).toString() : null, "1")) {
		activity.moveTaskToBack(true);
	}
   }
}
