// Thin facade over kotlin-stdlib (kotlin.ResultKt).
package app.audio2;

import kotlin.ResultKt;

public final class Failures {
    private Failures() {}

    public static Object wrap(Throwable exception) { return ResultKt.createFailure(exception); }
}
