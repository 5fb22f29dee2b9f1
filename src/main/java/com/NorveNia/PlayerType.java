package com.NorveNia;

/** How tracks are played: streamed, or downloaded first. STREAM is the 0 the play intents send. */
public enum PlayerType {
    /**
     * Reordering these constants changes the ordinals the play intents rely on.
     */
    STREAM, DOWNLOAD
}
