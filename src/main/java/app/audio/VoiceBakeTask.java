/*
 * A job that finishes adding a voice and answers the waiting page call. It first runs the optional
 * previous action and then checks the measured length. Under 6 seconds it deletes the voice folder
 * and replies with a failure reason. Otherwise it writes voice.json metadata into the folder,
 * sends a bake command to TtsEngine and replies with the new voice id. Any exception, checked ones
 * included, leaves invoke unwrapped.
 */
package app.audio;

import kotlin.text.Charsets;
import kotlin.io.FilesKt;
import kotlin.collections.CollectionsKt;
import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;

import org.json.JSONObject;

import app.core.JsonUtils;
import basics.Pair;
import basics.Unit;
import functions.Action;
import runtime.Job;
import runtime.Preconditions;
import textutil.StringUtil;

public final class VoiceBakeTask extends Job implements Action {
	public final Action previous;
	public final double seconds;
	/**
	 * A sound file whose path goes into the bake command as "audio".
	 */
	public final File audio;
	public final MainActivity activity;
	public final int callbackId;
	public final String source;
	/**
	 * The voice folder: it is deleted when the input is too short, and otherwise it receives
	 * voice.json, serves as the bake "dir" and gives the id its name.
	 */
	public final File audioFile;
	public final String name;
	/**
	 * Optional gender, age, lang, consent and source values copied into voice.json.
	 */
	public final JSONObject voiceInfo;

	@Override
	public final Object invoke() {
		try {
			Action previous = this.previous;
			if (previous != null) {
				// The previous action runs before the length check, so its effects happen even
				// when the voice is rejected.
				previous.invoke();
			}
			double seconds = this.seconds;
			int callbackId = this.callbackId;
			MainActivity activity = this.activity;
			File audioFile = this.audioFile;
			// 6.0 seconds is the minimum accepted length, e.g. 4.2 gives reason "short", while 0
			// or a negative value gives "unreadable".
			if (seconds < 6.0) {
				FilesKt.deleteRecursively(audioFile);
				Pair pair = new Pair("ok", Boolean.FALSE);
				String str;
				if (seconds > 0.0) {
					str = "short";
				} else {
					str = "unreadable";
				}
				JSONObject response = JsonUtils.jsonOf(pair, new Pair("reason", str), new Pair("seconds", Double.valueOf(seconds)));
				String tag = MainActivity.TAG;
				activity.respond(callbackId, response);
			} else {
				File file = new File(audioFile, "voice.json");
				String str2 = this.name;
				Object ageValue = voiceInfo.opt("age");
				Object sourceValue = voiceInfo.opt("source");
				// Missing age and source default to "adult" and "file", and consent is false
				// unless it is set true. The same name fills both the en and ar entries, and
				// created is whole seconds since the Unix epoch.
				JSONObject metadata = JsonUtils.jsonOf(new Pair("name", JsonUtils.jsonOf(new Pair("en", str2), new Pair("ar", str2))), new Pair("gender", voiceInfo.opt("gender")), new Pair("age", ageValue == null ? "adult" : ageValue), new Pair("lang", voiceInfo.opt("lang")), new Pair("consent", Boolean.valueOf(voiceInfo.optBoolean("consent"))), new Pair("source", sourceValue == null ? "file" : sourceValue), new Pair("created", Long.valueOf(System.currentTimeMillis() / 1000)), new Pair("seconds", Double.valueOf(seconds)));
				String str3 = metadata.toString(2);
				Preconditions.checkNotNullValue("toString(...)", str3);
				FilesKt.writeText(file, str3, Charsets.UTF_8);
				Pair[] pairArr = new Pair[4];
				// The voice id is "u:" plus the folder name, e.g. folder v123 gives id "u:v123"
				// and bake request id "bake-u:v123".
				String str4 = StringUtil.concat("u:", audioFile.getName());
				TtsEngine ttsEngine = TtsEngine.INSTANCE;
				ttsEngine.send(CollectionsKt.listOf(JsonUtils.jsonOf(new Pair[]{new Pair("cmd", "bake"), new Pair("id", StringUtil.concat("bake-", str4)), new Pair("audio", audio.getPath()), new Pair("dir", audioFile.getPath())})), true);
				pairArr[0] = new Pair("ok", Boolean.TRUE);
				pairArr[1] = new Pair("id", str4);
				pairArr[2] = new Pair("seconds", Double.valueOf(seconds));
				pairArr[3] = new Pair("source", source);
				// The success reply echoes the id and the length, plus the source string given to
				// the constructor.
				JSONObject response = JsonUtils.jsonOf(pairArr);
				String tag = MainActivity.TAG;
				activity.respond(callbackId, response);
			}
			return Unit.INSTANCE;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public VoiceBakeTask(final Action previous, final double seconds, final File audioFile, final MainActivity activity, final int callbackId, final String name, final JSONObject voiceInfo, final File audio, final String source) {
		super(0);
		this.previous = previous;
		this.seconds = seconds;
		this.audioFile = audioFile;
		this.activity = activity;
		this.callbackId = callbackId;
		this.name = name;
		this.voiceInfo = voiceInfo;
		this.audio = audio;
		this.source = source;
	}
}
