package com.NorveNia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens store links for the store this build targets (Google Play). */
public class IntentLauncher {

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isOtherStore() {
        return false;
    }

    /** The id parameter of a link such as "details?id=x", or "" when it holds none. */
    public static String extractAppId(String link) {
        // Searches after the '?', or from the start when there is none: "details?id=a.b&hl=en"
        // gives "a.b".
        int start = link.indexOf("id=", link.indexOf('?') + 1);
        if (start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        // Plus 3 skips "id=".
        return link.substring(start + 3, end < 0 ? link.length() : end);
    }

    /** No other store is configured for this build, so there is no link for one. */
    public static String getOtherStoreLink(Context context, String link) {
        return "";
    }

    /** Views the store URI, the web URL when no app takes it, and shows a toast when neither opens. */
    public static void openMarketLink(Context context, String uri, String fallbackUrl) {
        // The web URL is tried only when the store URI opens nothing.
        if (!view(context, uri) && !view(context, fallbackUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Outside an activity there is no task to join, so startActivity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
