/*
 * Receives a string value from a WebView as a ValueCallback and uses it to decide whether the held
 * MainActivity leaves the foreground.
 */
package app.audio;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.ixrivio.khbros.audiobook.MainActivity;

import runtime.Preconditions;
import strings.StreamUtils;

public final class ReturnToBackCallback implements ValueCallback {
	public final MainActivity activity;

	public ReturnToBackCallback(final MainActivity activity) {
		this.activity = activity;
	}

	// Sends the app to the background unless the page answered "1".
	@Override
	public final void onReceiveValue(Object o) {
		String s = (String) o;
		String tag = MainActivity.TAG;
		Activity activity = this.activity;
		Preconditions.checkNotNullParameter("this$0", activity);
		// The value goes through StreamUtils.trim before the comparison. A null value never equals
		// "1", so it also moves the task back.
		if (!Preconditions.areEqual(s != null ? StreamUtils.trim(s).toString() : null, "1")) {
			activity.moveTaskToBack(true);
		}
	}
}
