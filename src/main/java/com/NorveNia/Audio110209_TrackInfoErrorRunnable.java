/*
 * Runnable that removes dialog 3 and shows a long unable_to_get_track_info toast, without touching
 * any trackInfo field.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110209_TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio110209 outer;

	Audio110209_TrackInfoErrorRunnable(Audio110209 outer)
	{
		super();
		this.outer = outer;
	}
}
