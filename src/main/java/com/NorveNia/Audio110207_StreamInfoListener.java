/*
 * Forwards a loaded StreamInfo, with the owner and item, to Audio110207.showTrackInfo. On an
 * error, codes -3 and -1 save the message in lastBadHtml.
 */
package com.NorveNia;

final class Audio110207_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio110207 owner;
    final AudioItem item;

    Audio110207_StreamInfoListener( final Audio110207 owner, final AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded( final StreamInfo info ) {
        Audio110207.showTrackInfo( this.owner, this.item, info );
    }

    @Override
    public final void onError( final String message, final int id ) {
        // Any other id is ignored, leaving the earlier lastBadHtml in place.
        if ( id == -3 || id == -1 )
            this.owner.lastBadHtml = message;
    }
}
