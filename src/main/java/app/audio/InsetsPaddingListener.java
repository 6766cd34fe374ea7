/*
 * Turns window insets into padding on the view they are dispatched to; the boolean callback
 * unboxes its argument and otherwise does nothing.
 */
package app.audio;

import android.view.View;

import com.ixrivio.khbros.audiobook.MainActivity;

public final class InsetsPaddingListener implements b.b_2, x.j_2 {
    @Override
    public void a(Object obj) {
        ((Boolean) obj).booleanValue();
        String str = MainActivity.TAG;
    }

    @Override
    public x.O_2 b(View v, x.O_2 insets) {
        String str = MainActivity.TAG;
        j1.f_2.e("v", v);
        // Pads the view by the combined inset types selected by mask 143
        q.c_2 systemInsets = insets.a.f(143);
        j1.f_2.d("getInsets(...)", systemInsets);
        // Replaces any existing padding with the inset sizes in left, top, right, bottom order.
        v.setPadding(systemInsets.a, systemInsets.b, systemInsets.c, systemInsets.d);
        return x.O_2.b;
    }
}
