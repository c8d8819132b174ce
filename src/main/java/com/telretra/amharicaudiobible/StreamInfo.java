/*
 * Turns a stream server's status page into an immutable value. parse finds the body text, splits
 * it into six numbers and an optional title, and returns null for any malformed page. empty()
 * hands out one shared placeholder that callers recognise by identity.
 */
package com.telretra.amharicaudiobible;

import java.util.Locale;

/**
 * Status of a live stream as its server's status page (/7.html) tells it. The page's body is
 * one line, "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle", e.g. "2,1,5,32,2,128,Psalm 23". A streamStatus other than 0 means online.
 */
public class StreamInfo {

    /**
     * The one placeholder instance; its title is "", so getSongTitle never yields null for it
     * either.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no info" instance; callers compare with ==. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. The song title is the rest of the line, so it may hold commas. Null
     * when the page has no body or its body doesn't start with six numbers.
     */
    static StreamInfo parse(String page) {
        // Only the tag search uses the lower-cased copy, so "<BODY>" matches too, while the title
        // is cut from the original page and keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start + 1 keeps the closing tag after the opening one; when start is -1
        // the search begins at 0, but the check below still rejects the page.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 leaves any commas in the title untouched: "2,1,5,32,2,128,Psalm 23, verse
        // 1" gives a seventh field "Psalm 23, verse 1".
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        // Exactly six fields is accepted and gives an empty title.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields.length > 6 ? fields[6].trim() : "");
    }
}
