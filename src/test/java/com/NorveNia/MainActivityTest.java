/*
 * Robolectric tests of the launcher list's last entry, the store link, checking which view URI a
 * tap starts for each set of resolvable URIs. Each test first registers the URIs some activity can
 * view with canView, then calls tapStoreLink, which clicks the entry and reads back the started
 * intent. The market URI is expected to win when both resolve, the web page to serve as the
 * fallback, and a toast to appear when neither resolves. setUp resets Broadcasts and turns on
 * activity checking before it builds the activity.
 */
package com.NorveNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MARKET = "market://details?id=com.NorveNia";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.NorveNia";

    private MainActivity launcher;

    @Before
    public void setUp() {
        Broadcasts.reset();
        // With checking on, Robolectric refuses to start an intent that no registered activity
        // resolves, so nothing is recorded for it; without this every URI would count as opened
        // and the fallback and toast cases could not be told apart.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launcher = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Registers a fake viewer for ACTION_VIEW on exactly this URI, so only the URIs passed here
     * resolve; the package and class names only need to be non-empty.
     */
    private void canView(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(launcher.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /** Taps the launcher's last entry, the store link, and returns the URI it opened. */
    private String tapStoreLink() {
        // Expects the activity's content view to hold the ListView as its first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int last = list.getCount() - 1;
        // Guards against tapping the wrong row: the last item's text must be the store link title
        // (an empty list gives index -1 and fails here).
        assertEquals(launcher.getString(R.string.Market299046_title), list.getItemAtPosition(last));
        list.performItemClick(null, last, last);
        // Null when the tap started nothing, as in the toast case.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void storeLinkOpensTheMarketUri() {
        canView(MARKET);
        canView(WEB);
        assertEquals(MARKET, tapStoreLink());
    }

    @Test
    public void storeLinkFallsBackToTheWebPage() {
        canView(WEB);
        assertEquals(WEB, tapStoreLink());
    }

    @Test
    public void storeLinkThatNothingOpensShowsAToast() {
        assertNull(tapStoreLink());
        assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
