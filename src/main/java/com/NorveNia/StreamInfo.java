package com.NorveNia;

/** A live stream's status as its SHOUTcast server reports it on its 7.html page. */
public class StreamInfo {
    /**
     * One shared instance, so empty() is only ever recognised by identity, never by its field
     * values.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** Non-zero when the stream is up. */
    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared "no stream details" result; results are compared with it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing, or "". */
    public String getDescription() {
        return songTitle;
    }

    /**
     * Reads a 7.html body, "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE" inside HTML tags; null when it is not one.
     */
    static StreamInfo parse(String html) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas inside the song
        // title. "3,1,5,100,4,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            // Fewer than the six numeric fields means the body is not a 7.html reply.
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // Six fields mean there is no title; it stays "", not null.
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            // Any non-numeric field rejects the whole body rather than leaving zeros.
            return null;
        }
    }
}
