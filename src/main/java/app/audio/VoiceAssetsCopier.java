/*
 * Copies the bundled voices from the assets folder "voices" into BookStore.builtinVoicesDir(), one
 * subfolder per voice. A marker file skips the copy when it was already done for the same key. The
 * key joins MainActivity.appVersion and the constructor's version: appVersion "2.1" with version 7
 * gives "2.1-7".
 */
package app.audio;

import kotlin.io.ByteStreamsKt;
import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class VoiceAssetsCopier implements Runnable {
    public final long version;

    public VoiceAssetsCopier(long version) {
        this.version = version;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            String versionKey = MainActivity.appVersion + "-" + this.version;

            Intrinsics.checkNotNullParameter(versionKey, "version");
            // The marker file holds the version of the voices copied last time.
            File marker = new File(BookStore.builtinVoicesDir(), ".v");
            // Skips the copy only when the marker text equals the key exactly; a missing or
            // different marker triggers a full recopy.
            if (marker.exists() && kotlin.io.FilesKt.readText(marker, kotlin.text.Charsets.UTF_8).equals(versionKey)) {
                return;
            }

            // The whole directory is wiped first, marker included, so files from an older voice
            // set do not linger.
            kotlin.io.FilesKt.deleteRecursively(BookStore.builtinVoicesDir());
            BookStore.builtinVoicesDir().mkdirs();

            // A null asset listing is treated as no voices.
            String[] voiceNames = BookStore.context().getAssets().list("voices");
            if (voiceNames == null) {

                voiceNames = new String[0];
            }

            for (String voiceName : voiceNames) {

                File voiceDir = new File(BookStore.builtinVoicesDir(), voiceName);
                voiceDir.mkdirs();

                String[] fileNames = BookStore.context().getAssets().list("voices/" + voiceName);
                if (fileNames == null) {
                    fileNames = new String[0];
                }
                // Each asset is streamed with an 8192-byte buffer. Both streams are closed on
                // success or failure, and the first error is passed on.
                for (String fileName : fileNames) {
                    InputStream input = BookStore.context().getAssets().open("voices/" + voiceName + "/" + fileName);
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(new File(voiceDir, fileName));
                        try {
                            Intrinsics.checkNotNull(input);
                            ByteStreamsKt.copyTo(input, fileOutputStream, 8192);
                        } catch (Throwable copyError) {
                            CloseableKt.closeFinally(fileOutputStream, copyError);
                            throw copyError;
                        }
                        CloseableKt.closeFinally(fileOutputStream, null);
                    } catch (Throwable writeError) {
                        CloseableKt.closeFinally(input, writeError);
                        throw writeError;
                    }

                    CloseableKt.closeFinally(input, null);
                }
            }
            // The marker is written last, so a copy broken off by an exception leaves no marker
            // and the next run starts over.
            kotlin.io.FilesKt.writeText(marker, versionKey, kotlin.text.Charsets.UTF_8);
        } catch (Throwable thrown) {
            // Listing, opening or writing errors leave run() unwrapped through rethrow.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
