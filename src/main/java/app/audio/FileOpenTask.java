/*
 * Performs one of three follow-ups for a file on behalf of MainActivity, chosen by variant:
 * announcing a finished voice sample, reporting a saved file, or routing an incoming file by its
 * extension.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.Locale;

import app.audio2.JsonExtensionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;

public final class FileOpenTask extends Lambda implements Function0 {
    public final int variant;
    public final MainActivity activity;
    public final File file;

    public FileOpenTask(MainActivity mainActivity, File file, int variant) {
        super(0);
        this.variant = variant;
        this.activity = mainActivity;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        File file = this.file;
        MainActivity mainActivity = this.activity;
        switch (this.variant) {
            case 0: {
                mainActivity.onVoiceSampleMade(file);
                return Unit.INSTANCE;
            }
            case 1:
                MainActivity.notifyFileSaved(mainActivity, file, false);
                return Unit.INSTANCE;
            default: {
                // The extension is lowercased with Locale.ROOT so that Story.KBAB matches kbab
                // regardless of device language. Project files go to importProjectFile, text and
                // image types to importLocalFile, and anything else is reported to the page as a
                // droppedFile event carrying the path and extension.
                String extension = kotlin.io.FilesKt.getExtension(file).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
                if (extension.equals("kbab")) {
                    mainActivity.importProjectFile(file, null);
                } else if (kotlin.collections.CollectionsKt.plus(DocumentExtractor.textExtensions, DocumentExtractor.imageExtensions).contains(extension)) {
                    mainActivity.importLocalFile(file, null);
                } else {
                    mainActivity.sendEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "droppedFile"), new Pair("path", file.getAbsolutePath()), new Pair("ext", extension)));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
