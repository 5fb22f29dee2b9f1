package com.NorveNia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad, so the screens' ad layouts
 * stay empty.
 */
public class AdManager {

    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
