/*
 * Passes a loaded StreamInfo, with the outer activity and item, on to
 * Audio110209.onStreamInfoLoaded. Error strings are kept in lastBadHtml for codes -3 and -1 only.
 */
package com.NorveNia;

final class Audio110209_StreamInfoListener implements MetadataFetchTask.LoadListener
{
	@Override
	public final void onLoaded(StreamInfo streamInfo)
	{
		Audio110209.onStreamInfoLoaded(outer, item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Other codes leave lastBadHtml unchanged.
		if ((errorCode == -3) || (errorCode == -1))
		{
			outer.lastBadHtml = html;
		}
	}

	final Audio110209 outer;
	final AudioItem item;

	Audio110209_StreamInfoListener(Audio110209 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
}
