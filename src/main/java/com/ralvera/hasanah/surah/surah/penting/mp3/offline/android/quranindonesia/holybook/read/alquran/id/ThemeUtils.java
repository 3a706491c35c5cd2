/*
 * Looks up single theme attributes by calling obtainStyledAttributes on a one-element array,
 * reading index 0 and recycling the TypedArray before returning. The colour helpers share getColor
 * and differ only in the attribute and the fallback.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getThemeColor(Context context, int attr) {
        // Returns 0 when the theme does not define attr.
        return getColor(context, attr, 0);
    }

    /** The theme resource that attr refers to, or 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        // Index 0 is read before recycling, since a TypedArray must not be used after recycle().
        values.recycle();
        return resId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // The wrapper layers themeResId over the base context's theme, so lookups through it see
        // that theme's values.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // For an attribute holding a colour state list, getColor gives the list's default colour.
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
