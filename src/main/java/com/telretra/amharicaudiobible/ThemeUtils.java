/*
 * Reads single theme attributes through a one-slot TypedArray, wraps a context in a theme overlay,
 * and derives the toolbar's active and inactive colours from a themed context.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/** Colours and resources read from the current theme. */
public class ThemeUtils {

    /** The resource (e.g. a theme overlay) that the theme attribute names, or 0 when it names none. */
    public static int getAttrResource(Context context, int attr) {
        // Each read asks for just one attribute, so index 0 is always its value; the array is
        // recycled before returning because TypedArrays are pooled.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of text and icons on the toolbar: the themed context's primary text colour. */
    public static int getContrastColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The inactive colour: the primary colour blended halfway into the toolbar colour. */
    public static int getSecondaryColor(Context themed, int primary) {
        // A ratio of 0.5 weighs both colours equally, with each channel truncated: white
        // 0xFFFFFFFF over a 0xFF000000 toolbar gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(primary, getAttrColor(themed, R.attr.colorPrimary), 0.5f);
    }

    /** The colour the theme attribute holds (the default colour of a colour list), 0 when none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
