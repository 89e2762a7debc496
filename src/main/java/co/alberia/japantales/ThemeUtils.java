package co.alberia.japantales;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, or 0 without one. */
    static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /** The resource the context's theme gives the attribute, or 0 without one. */
    static int getThemeAttrRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme built from the style resource. */
    static Resources.Theme getThemeResource(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour, white without one. */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, or the given colour at half strength without one. */
    static int getContrastColor(Resources.Theme theme, int color) {
        int fallback = Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
