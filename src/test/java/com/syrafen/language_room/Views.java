package com.syrafen.language_room;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/** What the tests read off the screen. */
public class Views {

    /** The colour of a bitmap drawable (or a state list's current one); the placeholders are solid. */
    public static int pixel(Drawable d) {
        return ((BitmapDrawable) d.getCurrent()).getBitmap().getPixel(1, 1);
    }

    /** Colours equal but for a JPEG's rounding. */
    public static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 4) {
                return false;
            }
        }
        return true;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
