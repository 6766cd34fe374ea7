/*
 * An immutable value object holding four recognizer settings. It has field-by-field equals, a
 * matching hashCode and a toString that lists every field.
 */
package text.recognizer;

public final class RecognizerOptions {
	public final String configLabel;
	public final String modelDir;
	public final String languageHint;
	public final boolean enableLowLatencyInBackground;

	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof RecognizerOptions) {
			RecognizerOptions that = (RecognizerOptions) o;
			// Each string is compared by calling equals on this object's field, so a null field
			// here throws NullPointerException instead of returning false.
			if (this.configLabel.equals(that.configLabel) && this.modelDir.equals(that.modelDir) && this.languageHint.equals(that.languageHint) && this.enableLowLatencyInBackground == that.enableLowLatencyInBackground) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Each step XORs in one field's hash and multiplies by 1000003; the boolean contributes
		// 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
		return (((((((1000003 ^ this.configLabel.hashCode()) * 1000003) ^ this.modelDir.hashCode()) * 1000003) ^ this.languageHint.hashCode()) * 1000003) ^ (true != this.enableLowLatencyInBackground ? 1237 : 1231));
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		// The printed prefix is VkpTextRecognizerOptions, not the class name.
		sb.append("VkpTextRecognizerOptions{configLabel=");
		sb.append(this.configLabel);
		sb.append(", modelDir=");
		sb.append(this.modelDir);
		sb.append(", languageHint=");
		sb.append(this.languageHint);
		sb.append(", enableLowLatencyInBackground=");
		sb.append(this.enableLowLatencyInBackground);
		sb.append("}");
		return sb.toString();
	}

	public RecognizerOptions(String configLabel, String modelDir, String languageHint, boolean enableLowLatencyInBackground) {
		this.configLabel = configLabel;
		this.modelDir = modelDir;
		this.languageHint = languageHint;
		this.enableLowLatencyInBackground = enableLowLatencyInBackground;
	}
}
