/*
 * A job that acts on one file, chosen by mode: mode 0 asks the activity to delete an imported
 * file, and any other mode routes the file by its lower-cased extension. A .kbab file is imported
 * as a folder, and an extension in ImportFormats.BASIC or EXTRA is imported as a single file.
 * Anything else is reported to the page as a droppedFile event carrying the absolute path and the
 * extension.
 */
package app.audio;

import kotlin.io.FilesKt;
import kotlin.collections.CollectionsKt;
import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.Locale;

import app.core.JsonUtils;
import basics.Pair;
import basics.Unit;
import functions.Action;
import runtime.Job;
import runtime.Preconditions;

public final class FileActionTask extends Job implements Action {
	public final int mode;
	public final MainActivity activity;
	public final File file;

	@Override
	public final Object invoke() {
		switch (mode) {
			case 0:
				activity.deleteImported(file);
				break;
			default:
				MainActivity mainActivity = activity;
				File file2 = file;
				mainActivity.getClass();
				// Locale.ROOT keeps the lower-casing independent of the device language, e.g.
				// "Book.MP3" gives "mp3".
				String lowerCase = FilesKt.getExtension(file2).toLowerCase(Locale.ROOT);
				Preconditions.checkNotNullValue("toLowerCase(...)", lowerCase);
				if (!lowerCase.equals("kbab")) {
					if (CollectionsKt.plus(ImportFormats.BASIC, ImportFormats.EXTRA).contains(lowerCase)) {
						mainActivity.importFile(file2, null);
						break;
					} else {
						mainActivity.sendEvent(JsonUtils.jsonOf(new Pair("event", "droppedFile"), new Pair("path", file2.getAbsolutePath()), new Pair("ext", lowerCase)));
						break;
					}
				} else {
					mainActivity.importFolder(file2, null);
					break;
				}
		}
		return Unit.INSTANCE;
	}

	public FileActionTask(final MainActivity activity, final File file, final int mode) {
		super(0);
		this.mode = mode;
		this.activity = activity;
		this.file = file;
	}
}
