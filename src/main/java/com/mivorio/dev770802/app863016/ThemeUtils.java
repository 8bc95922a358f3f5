package com.mivorio.dev770802.app863016;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that a theme attribute holds. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The style or resource that a theme attribute names, 0 when none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with the given style, to read that style's colours. */
    public static Context getThemeAttributes(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        int color = getColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : fallback;
    }
}
