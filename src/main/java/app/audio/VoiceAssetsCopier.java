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

    public VoiceAssetsCopier(long j) {
        this.version = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            // The version key combines the app version and the voices version, e.g. appVersion
            // "2.0" with version 7 gives "2.0-7". A change in either one forces a full recopy.
            String str = MainActivity.appVersion + "-" + this.version;

            Intrinsics.checkNotNullParameter(str, "version");
            // The marker file holds the version of the voices copied last time.
            File file = new File(BookStore.builtinVoicesDir(), ".v");
            // A matching marker means the copy is current, and nothing is touched.
            if (file.exists() && kotlin.io.FilesKt.readText(file, kotlin.text.Charsets.UTF_8).equals(str)) {
                return;
            }

            kotlin.io.FilesKt.deleteRecursively(BookStore.builtinVoicesDir());
            BookStore.builtinVoicesDir().mkdirs();

            String[] strArrList = BookStore.context().getAssets().list("voices");
            // Asset listing may return null, which is treated as no entries.
            if (strArrList == null) {

                strArrList = new String[0];
            }

            for (String str2 : strArrList) {

                File file2 = new File(BookStore.builtinVoicesDir(), str2);
                file2.mkdirs();

                String[] strArrList2 = BookStore.context().getAssets().list("voices/" + str2);
                if (strArrList2 == null) {
                    strArrList2 = new String[0];
                }
                for (String str3 : strArrList2) {
                    InputStream inputStreamOpen = BookStore.context().getAssets().open("voices/" + str2 + "/" + str3);
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(new File(file2, str3));
                        try {
                            Intrinsics.checkNotNull(inputStreamOpen);
                            // Each stream is closed on both success and error. The original error
                            // is rethrown after closing.
                            ByteStreamsKt.copyTo(inputStreamOpen, fileOutputStream, 8192);
                        } catch (Throwable copyError) {
                            CloseableKt.closeFinally(fileOutputStream, copyError);
                            throw copyError;
                        }
                        CloseableKt.closeFinally(fileOutputStream, null);
                    } catch (Throwable writeError) {
                        CloseableKt.closeFinally(inputStreamOpen, writeError);
                        throw writeError;
                    }

                    CloseableKt.closeFinally(inputStreamOpen, null);
                }
            }
            // The marker comes last, after every file is copied. A run that throws midway keeps
            // the old marker, so the whole copy repeats next time.
            kotlin.io.FilesKt.writeText(file, str, kotlin.text.Charsets.UTF_8);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
