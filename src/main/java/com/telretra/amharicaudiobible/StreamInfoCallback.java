/*
 * Single result channel shared by the stream-status and tag lookups, which tell their results
 * apart by the info and the kind of extra passed.
 */
package com.telretra.amharicaudiobible;

/**
 * One callback for all three track-info tasks. The stream task reports the stream's status (null
 * when it couldn't be read) and no extra; a tag task reports StreamInfo.empty() and the tags it
 * read as a String[] {title, album, artist, year}.
 */
public interface StreamInfoCallback {

    void streamInfoResult(StreamInfo info, Object extra);
}
