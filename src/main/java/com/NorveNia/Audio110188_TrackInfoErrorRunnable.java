/*
 * Reports a failed track-info lookup by dismissing dialog 3 and showing a long toast; no track
 * field is changed.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110188_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio110188 outer;

     Audio110188_TrackInfoErrorRunnable(Audio110188 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
