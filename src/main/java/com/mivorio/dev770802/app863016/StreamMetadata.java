package com.mivorio.dev770802.app863016;

/** A live stream's status as its server's status page (7.html) gives it. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /** 1 when the stream is on the air, 0 when not. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** Stands for "no status"; compared by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title" inside the page's body.
     *
     * @return the status, or null when the text is not a status page
     */
    static StreamMetadata parse(String html) {
        String body = html.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
