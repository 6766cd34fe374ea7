package app.audio;

import kotlin.text.StringsKt;
import android.graphics.Canvas;

import java.util.Set;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * One class carries several one-argument behaviours, chosen by kind. The type of target depends on
 * kind.
 */
public final class DispatchFunction extends Lambda implements Function1 {
    public final int kind;
    public final Object target;

    public DispatchFunction(int i5, Object obj) {
        super(1);
        this.kind = i5;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        int i5;
        String str;
        byte b2;
        byte b5;
        int i7 = this.kind;
        Object obj2 = this.target;
        switch (i7) {
            case 0:
                // little-endian 16-bit char at the given offset
                i5 = ((Number) obj).intValue();
                b5 = ((byte[]) obj2)[i5];
                b2 = ((byte[]) obj2)[i5 + 1];
                return (char) ((b5 & 255) | ((b2 & 255) << 8));
            case 1:
                JSONObject jSONObject = (JSONObject) obj;
                Intrinsics.checkNotNullParameter(jSONObject, "it");
                // Kind 1 tests whether the object's "id" (or "" when absent) starts with target.
                str = JsonExtensionsKt.getStringOrEmpty(jSONObject, "id");
                return Boolean.valueOf(StringsKt.startsWith(str, (String) obj2, false));
            case 2:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "line");
                ObjectRef charsetHolder = (ObjectRef) obj2;
                // Kind 2 hands each line to the event bus, wrapped together with the charset
                // holder.
                MainThread.runOnMain(new EventDispatchTask(3, charsetHolder, str2));
                return Unit.INSTANCE;
            case 3:
                Canvas canvas = (Canvas) obj;
                Intrinsics.checkNotNullParameter(canvas, "it");
                // Kind 3 draws one frame in the target caption style with an empty item list.
                VideoExporter.instance.drawFrame(canvas, 256.0f, 144.0f, 3.0d, (CaptionStyle) obj2, 0.6f, EmptyList.INSTANCE);
                return Unit.INSTANCE;
            case 4:
                JSONObject jSONObject2 = (JSONObject) obj;
                Intrinsics.checkNotNullParameter(jSONObject2, "it");
                str = JsonExtensionsKt.getStringOrEmpty(jSONObject2, "id");
                return Boolean.valueOf(((Set) obj2).contains(str));
            case 5:
                // Kind 5 prints the collection itself as a placeholder, so a collection that
                // contains itself does not recurse.
                String str3 = "(this Collection)";
                if (obj != ((AbstractCollection) obj2)) {
                    str3 = String.valueOf(obj);
                }
                return str3;
            default:
                // Other kinds check only that the argument is non-null, then run target.
                Intrinsics.checkNotNullParameter(obj, "it");
                return ((Function0) obj2).invoke();
        }
    }
}
