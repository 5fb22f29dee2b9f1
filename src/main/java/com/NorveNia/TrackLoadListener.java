package com.NorveNia;

final class TrackLoadListener implements AudioLoader.LoadCallback {

    final Audio110186 owner;
    final AudioItem track;

    TrackLoadListener(Audio110186 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onLoaded(LoadResult trackResult) {
        Audio110186.showTrackInfo(owner, track, trackResult);
    }

    @Override
    public final void onError(String url, int e){
        // Only error codes -3 and -1 record the URL; any other code is ignored.
        if (e == -3 || e == -1) {
            owner.lastBadHtml = url;
        }
    }

}
