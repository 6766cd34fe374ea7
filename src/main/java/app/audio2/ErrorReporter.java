// Thin facade over kotlin-stdlib (kotlin.ResultKt): wraps a caught Throwable as a failed Result value.
package app.audio2;

import kotlin.ResultKt;

public final class ErrorReporter {
    private ErrorReporter() {}

    public static Object report(Throwable exception) { return ResultKt.createFailure(exception); }
}
