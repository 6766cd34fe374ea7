/*
 * A singleton F0.d_2 whose static block registers a chain with StringUtil. The chain starts from
 * IntAdapter(1) and alternately applies a FieldTag annotation and the tags 2 to 5. Its method
 * consumes the value and casts the context to F0.e.
 */
package app.core;

import app.util.StringUtil;

public final class ClassMapInitializer implements F0.d_2 {
    public static final ClassMapInitializer INSTANCE = new ClassMapInitializer();

    static {
        StringUtil.register(StringUtil.annotate(FieldTag.class, StringUtil.withTag(StringUtil.annotate(FieldTag.class, StringUtil.withTag(StringUtil.annotate(FieldTag.class, StringUtil.withTag(StringUtil.annotate(FieldTag.class, StringUtil.withTag(StringUtil.annotate(FieldTag.class, new IntAdapter(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void a(Object value, Object ctx) {
        StringUtil.consume(value);
        F0.e encoderContext = (F0.e) ctx;
        throw null;
    }
}
