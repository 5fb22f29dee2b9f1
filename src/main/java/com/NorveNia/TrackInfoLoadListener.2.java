package com.NorveNia;

/**
 * Passes a loaded result on for display. Errors in categories -1 and -3 record the URL on
 * audio110193 and show nothing.
 */
final class TrackInfoLoadListener implements ResultLoader.LoadCallback {
    final Audio110193 audio110193;
    final AudioItem item;

    TrackInfoLoadListener(Audio110193 audio110193, AudioItem item) {
        this.audio110193 = audio110193;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        audio110193.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String urlLower, int errorCategory) {
        if (errorCategory == -3 
            || errorCategory == -1) {
            audio110193.lastCheckedUrl = urlLower;
        }
    }
}
