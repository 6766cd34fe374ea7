/*
 * Adapts a stored activity, file and Uri into a one-argument function: when invoked with a list,
 * it passes all four to MainActivity.exportFirstFile and returns that call's result. The variant
 * chosen at construction is kept, but every branch of invoke takes the same path.
 */
package app.audio;

import android.net.Uri;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AfterSaveCallback extends kotlin.jvm.internal.FunctionReferenceImpl implements Function1 {
    public final int variant;
    public final MainActivity activity;
    public final File file;
    public final Uri uri;

    public AfterSaveCallback(MainActivity mainActivity, File file, Uri uri, int variant) {
        super(1, Intrinsics.Kotlin.class, "done", "afterSave$done(Lcom/example/audiobook/MainActivity;Ljava/io/File;Landroid/net/Uri;Ljava/util/List;)Z", 0);
        this.variant = variant;
        this.activity = mainActivity;
        this.file = file;
        this.uri = uri;
    }

    @Override
    public final Object invoke(Object value) {
        // Each case casts the argument to List, so a non-list argument fails with
        // ClassCastException and a null one fails the parameter check before exportFirstFile is
        // reached.
        switch (this.variant) {
            case 0: {
                List list = (List) value;
                Intrinsics.checkNotNullParameter(list, "p0");
                return MainActivity.exportFirstFile(this.activity, this.file, this.uri, list);
            }
            case 1: {
                List list = (List) value;
                Intrinsics.checkNotNullParameter(list, "p0");
                return MainActivity.exportFirstFile(this.activity, this.file, this.uri, list);
            }
            default: {
                List list = (List) value;
                Intrinsics.checkNotNullParameter(list, "p0");
                return MainActivity.exportFirstFile(this.activity, this.file, this.uri, list);
            }
        }
    }
}
