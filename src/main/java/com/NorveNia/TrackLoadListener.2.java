package com.NorveNia;

final class TrackLoadListener implements TrackDetailsLoader.LoadListener {

    final Audio110208 owner;

    final AudioItem item;

    TrackLoadListener(final Audio110208 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void a(TrackDetails trackDetails) {
        owner.showTrackInfo(item, trackDetails);
    }

    @Override
    public final void a(String lastBadHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
}
