/*
 * Holds one shared F0.d_2 adapter, and its static block runs once when the class loads.
 */
package app.core;

public final class FirstAdapter implements F0.d_2 {
    public static final FirstAdapter INSTANCE = new FirstAdapter();

    static {
        Class<FieldTag> firstTagType = FieldTag.class;
        Class<FieldTag> secondTagType = FieldTag.class;
        Class<FieldTag> thirdTagType = FieldTag.class;
        // Calls run innermost first, starting from FieldTagValue(1), and the r calls take 2, then
        // 3, then 4.
        B2.d_2.x(B2.d_2.m(FieldTag.class,
                B2.d_2.r(B2.d_2.m(thirdTagType, B2.d_2.r(B2.d_2.m(secondTagType, B2.d_2.r(B2.d_2.m(firstTagType, new FieldTagValue(1)), 2)), 3)), 4)));
    }

    @Override // F0.d_2
    public final void a(Object value, Object ctx) {
        B2.d_2.z(value);
        // Throws ClassCastException if ctx is not an F0.e.
        F0.e context = (F0.e) ctx;
        throw null;
    }
}
