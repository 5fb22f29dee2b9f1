/*
 * Opens a store page for the link held in a string resource, choosing the target by which store
 * the build is for, with a web URL as fallback.
 */
package com.NorveNia;

import android.content.Context;
import android.widget.Toast;

public class Market299046 {
	public void runIntent(Context launchContext) {
		String link = launchContext.getApplicationContext()
				.getResources().getString(R.string.Market299046_sublink);
		
		if (IntentLauncher.isAmazonStore()) {
			String appId = IntentLauncher.extractAppId(link);
			// An empty extracted id cannot form a link, so a toast is shown instead.
			if (appId.length() > 0) {
				IntentLauncher.openMarketLink(launchContext, "amzn://apps/" + appId,
									  "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(launchContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (IntentLauncher.isOtherStore()) {
			String link1 = IntentLauncher.getOtherStoreLink(launchContext, link);
			// A null or empty link from the other-store lookup opens nothing and shows no message.
			if (link1 != null && !link1.equals("")) {
				IntentLauncher.openMarketLink(launchContext, link1, link1);
			}
		} else { // Google play store
			String marketUri = "market://" + link;
			String placeholderUrl = "http://play.google.com/store/";
			// For example, details?id=x opens the market scheme URI with a web fallback that adds
			// apps/ before the link; dev? links use the https apps path; any other link is
			// appended directly after store/.
			if (link.startsWith("details?") || link.startsWith("developer?"))
				placeholderUrl += "apps/";
			else if (link.startsWith("dev?"))
				placeholderUrl = "https://play.google.com/store/apps/";
			placeholderUrl += link;
			IntentLauncher.openMarketLink(launchContext, marketUri, placeholderUrl);
		}
	}
}
