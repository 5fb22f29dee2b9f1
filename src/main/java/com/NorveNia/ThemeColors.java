package com.NorveNia;

import android.content.Context;

/** The app's name for share texts. */
public class ThemeColors {

    /** The string resource of the app's title, or 0 when it has none. */
    public static int getAccentColor(Context context) {
        // labelRes is 0 when the manifest label is a plain string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's title from its string resource, or its label when there is none. */
    public static String getThemeName(Context context, int titleResId) {
        // Only a positive id is looked up; 0 falls back to the loaded label.
        return titleResId > 0 ? context.getString(titleResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
