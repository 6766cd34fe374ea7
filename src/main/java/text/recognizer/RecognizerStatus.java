/*
 * An immutable value object holding an exception type code and an i3 value, with equals, hashCode
 * and toString covering both fields.
 */
package text.recognizer;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.i3;

public final class RecognizerStatus {
	public final int exceptionType;
	public final i3 remoteException;

	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof RecognizerStatus) {
			RecognizerStatus that = (RecognizerStatus) o;
			// Two statuses are equal only when their type codes match and their i3 values are
			// equal by i3's own equals.
			if (this.exceptionType == that.exceptionType && this.remoteException.equals(that.remoteException)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// e.g. type 0 gives (0 ^ 1000003) * 1000003, and the i3 hash is then XORed in.
		return (((this.exceptionType ^ 1000003) * 1000003) ^ this.remoteException.hashCode());
	}

	@Override
	public final String toString() {
		int i = this.exceptionType;
		String remote = this.remoteException.toString();
		StringBuilder sb = new StringBuilder();
		sb.append("VkpStatus{exceptionType=");
		sb.append(i);
		sb.append(", remoteException=");
		sb.append(remote);
		sb.append("}");
		return sb.toString();
	}

	public RecognizerStatus(int exceptionType, i3 remoteException) {
		this.exceptionType = exceptionType;
		this.remoteException = remoteException;
	}
}
