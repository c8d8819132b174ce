/*
 * Describes one playlist track and carries it between components as a Parcelable. The type decides
 * how the uri is read, and isRemote and the other type checks group the types for the player and
 * the share code; isSameItem and isSameTrack compare tracks by uri and title only.
 */
package com.telretra.amharicaudiobible;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is read according to the type: a file name under the
 * playlist's asset folder, a local path, a resource name, or a network address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The <Screen>_track_types arrays name them by these constant names. A
     * podcast feed is expanded into one remote file per episode.
     */
    public enum TrackType {
        ASSET,
        LOCAL_FILE,
        RESOURCE,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One instance returned by every empty() call; a change to its fields would show for all of
     * them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.LOCAL_FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** RFC 822 date as the feed gives it, read with DateParser. */
    public String pubDate;
    public int durationSeconds;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Shared placeholder that matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** A network item (file or live stream) that can be streamed, downloaded or cached. */
    boolean isRemote() {
        // A PODCAST_FEED item is not remote itself; only its expanded episodes are.
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /** True when the uri is an address worth adding to the share text. */
    boolean isShareableLink() {
        return isRemote();
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    boolean isResource() {
        return type == TrackType.RESOURCE;
    }

    /** Same address and title; false for null. */
    boolean isSameItem(AudioItem other) {
        // Artist, album, type and the other fields are ignored: two items with uri x and title A
        // match whatever else differs.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /** Like isSameItem, but either item may be null; two nulls are the same. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // a == b also covers two nulls; a null on one side only gives false.
        return a == b || (a != null && a.isSameItem(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must match this write order field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        // The type travels as its constant name and is read back with valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // description and type are passed as null and set below, once their place in the
            // parcel is reached.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
