/*
 * An immutable value object that pairs a RecognizerStatus with an f4 text value, a t3 line value
 * and a cold-call flag. It has field-wise equals, hashCode and toString. fromStatus builds a
 * result that carries only a status, using an f4 made from an empty string and t3.i.
 */
package text.recognizer;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.f4;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.n3;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.p3;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.t3;

public final class RecognizerResults {
	public final RecognizerStatus status;
	public final f4 textParcel;
	public final p3 lineBoxParcels;
	public final boolean fromColdCall;

	public static RecognizerResults fromStatus(RecognizerStatus status) {
		n3 sentinel = p3.f;
		t3 emptyLines = t3.i;
		// The same t3.i value is used both inside the f4 and as lineBoxParcels, and fromColdCall
		// is false.
		return new RecognizerResults(status, new f4("", emptyLines), emptyLines, false);
	}

	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof RecognizerResults) {
			RecognizerResults that = (RecognizerResults) o;
			// Status is compared with RecognizerStatus.equals, which checks the type code and the
			// i3 value.
			if (this.status.equals(that.status) && this.textParcel.equals(that.textParcel) && this.lineBoxParcels.equals(that.lineBoxParcels) && this.fromColdCall == that.fromColdCall) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// This uses the same 1000003 XOR-and-multiply scheme as RecognizerOptions, with 1231 or
		// 1237 for the flag.
		return (((((((1000003 ^ this.status.hashCode()) * 1000003) ^ this.textParcel.hashCode()) * 1000003) ^ this.lineBoxParcels.hashCode()) * 1000003) ^ (true != this.fromColdCall ? 1237 : 1231));
	}

	@Override
	public final String toString() {
		String s = this.status.toString();
		String s2 = this.textParcel.toString();
		String s3 = this.lineBoxParcels.toString();
		boolean z = this.fromColdCall;
		StringBuilder sb = new StringBuilder();
		sb.append("VkpResults{status=");
		sb.append(s);
		sb.append(", textParcel=");
		sb.append(s2);
		sb.append(", lineBoxParcels=");
		sb.append(s3);
		sb.append(", fromColdCall=");
		sb.append(z);
		sb.append("}");
		return sb.toString();
	}

	public RecognizerResults(RecognizerStatus status, f4 text, t3 lines, boolean fromColdCall) {
		this.status = status;
		this.textParcel = text;
		// Only the line value is null-checked; a null throws NullPointerException with the message
		// "Null lineBoxParcels" before the flag is stored.
		if (lines != null) {
			this.lineBoxParcels = lines;
			this.fromColdCall = fromColdCall;
			return;
		}
		throw new NullPointerException("Null lineBoxParcels");
	}
}
