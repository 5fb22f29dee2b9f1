package com.NorveNia;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The descriptive fields a playlist carries. The playlist managers copy those they know from a
 * playlist to the builder that expands it, and the builder hands them all on to the new playlist.
 */
abstract class PlaylistDetails {
    public String title;
    public String description;
    public String category;
    public String author;
    public String artworkUrl;
    public String language;
    public String metadata;
    public String properties;
    public String extras;
    public String options;
    public String comment;
    public String genre;
    public String imageUri;
    public String info;
    public String creator;
    public String image;
    public String version;
    public String attributes;
    public String flags;
    public String srcLangCode;
    public String dstLangCode;
    public String credits;
    public String commentCredits;
    public String descMode;
    public String descStyle;
    public String descFormat;
    public String descSource;
    public String url;
    public String source;
    public String link;
    public String imageUrl;
    public String settings;
    public int minBuffer;
    public int maxInitialBuffering;
    public int minBuffering;
    public int maxBitrate;
    /** The playback state of the service that plays this list. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /** Copies every detail field to the other playlist or builder. */
    void copyDetailsTo(PlaylistDetails other) {
        try {
            // Only the fields declared here are copied, so a subclass's own fields such as
            // Playlist.name are not. All are public, so a non-public field added here would make
            // set throw.
            for (Field field : PlaylistDetails.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // References are shared, not cloned; all fields are strings, ints or an enum.
                    field.set(other, field.get(this));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
