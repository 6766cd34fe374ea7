package app.core;

import app.util.StringUtil;

public final class SimpleClassMapper implements F0.d_2 {
    public static final SimpleClassMapper INSTANCE = new SimpleClassMapper();

    static {
        // Runs once at class load, after INSTANCE exists. The tags nest outward from 1 to 3.
        StringUtil.register(StringUtil.annotate(FieldTag.class, StringUtil.withTag(StringUtil.annotate(FieldTag.class, StringUtil.withTag(StringUtil.annotate(FieldTag.class, new IntAdapter(1)), 2)), 3)));
    }

    @Override
    public final void a(Object value, Object ctx) {
        StringUtil.consume(value);
        F0.e encoderContext = (F0.e) ctx;
        throw null;
    }
}
