package com.NorveNia;

import android.content.Context;

/** The user's podcast settings. */
public class PodcastPreferences {

    /** How tracks are played; streamed unless the user chose to download first. */
    public static PlayerType getPlayerType(Context context) {
        // A stored name matching no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
