package com.NorveNia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the theme, such as the toolbar theme's text colours for the controls. */
public class ThemeUtils {

    /** The resource a theme attribute points to, or 0. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final resource; an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return textColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the primary colour at half strength. */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        // Keeps the RGB and halves the alpha: 0xFF202020 becomes 0x7F202020.
        return textColor(themed, android.R.attr.textColorSecondary,
                (primaryColor & 0x00ffffff) | ((Color.alpha(primaryColor) / 2) << 24));
    }

    /** The colour value of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // An attribute that does not resolve leaves data at 0, which is transparent black.
        return value.data;
    }

    private static int textColor(Context themed, int attr, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally so the array goes back even if getColor throws.
            array.recycle();
        }
    }
}
