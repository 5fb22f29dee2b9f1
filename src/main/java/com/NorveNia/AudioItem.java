package com.NorveNia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** The kind of a track; its code is the value the track_types arrays hold. */
    public enum Type {
        /**
         * The codes must match the values in the track_types arrays; fromCode turns an unknown one
         * into FILE.
         */
        ASSET("0"), FILE("1"), LIVE_STREAM("2"), PLAYLIST("3");

        final String code;

        Type(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The kind a track_types entry names; an unknown code is a remote file. */
        static Type fromCode(String code) {
            for (Type type : values()) {
                // Spaces around a code are ignored; a null code matches no type and falls through
                // to FILE.
                if (type.code.equals(code == null ? null : code.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * One shared instance: its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem(Type.FILE, "", "", "");

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** The asset's file name in the playlist folder, or the track's URL: also its cache key. */
    public String uri;
    public Type type;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The placeholder that stands in when nothing of this list plays; it equals no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether two tracks are the same; either may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Artist, album and year take no part in the comparison.
        return other != null && (this == other || (type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description)));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file may be downloaded into the cache. */
    public boolean isCacheable() {
        // Assets and live streams are never cached, nor a FILE with a local path.
        return type == Type.FILE && isRemote();
    }

    /** Whether the uri is a web address, which share text may carry. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && isSameAs((AudioItem) o);
    }

    /**
     * Only the uri is hashed: items equal under isSameAs share their uri, so the hash agrees with
     * equals.
     */
    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel; the type goes by name, so
        // renaming a constant breaks parcels already written.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read left to right, so uri, title and description come off the parcel
            // in the order they were written.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
