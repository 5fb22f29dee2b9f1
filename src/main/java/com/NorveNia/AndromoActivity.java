package com.NorveNia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout and its toolbar, tells the screen the
 * toolbar colour once its views exist, loads ads after the first frame, and goes Up to the parent
 * screen that {@link #getParentClassNamesArray()} names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether the parent screen can be reached: one of the named classes is a declared activity. */
    public static class ParentChecker {
        /**
         * Null until the first check; the answer is then kept for the life of this checker.
         */
        private Boolean reachable;

        /** The style names how Up navigates; the screens use "material". */
        public boolean isReachable(Activity activity, String style) {
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }
    }

    /**
     * Returns the first name in getParentClassNamesArray that the package manager knows as an
     * activity in this app's package. Returns null when no name matches or the activity is not an
     * AndromoActivity.
     */
    static String findParent(Activity activity) {
        if (activity instanceof AndromoActivity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Throws NameNotFoundException for a name that is not a declared activity.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a declared screen: try the next name.
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, since findViewById needs the layout in place.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps whatever action bar the theme supplies.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            // Detail screens do not get the Up arrow set here.
            if (actionBar != null && !isDetailActivity()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posted to the decor view so the ad load runs later on the main thread and does not hold
        // up creating the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now, so it can take the toolbar colour.
        if (isToolbarEnabled()) {
            TypedValue value = new TypedValue();
            // resolveRefs true follows references, so value.data holds the colour itself. -1 is
            // passed when the theme lacks colorPrimary, though -1 is also opaque white as an ARGB
            // int.
            boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            onToolbarSwatchReady(found ? value.data : -1, -1);
        }
    }

    /** Sets the screen's layout; called first thing in onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** The toolbar's background colour and the colour for its foreground, each -1 when unknown. */
    protected abstract void onToolbarSwatchReady(int color, int accentColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The class names of the screens Up may lead to, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /** Called once the first frame is up; screens load their content ads here, the base has none. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Completes a screen's options menu; the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the first declared parent with CLEAR_TOP, which closes any screens above an
        // instance already in the task. This screen finishes even when no parent is found.
        if (item.getItemId() == android.R.id.home) {
            String parent = findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
