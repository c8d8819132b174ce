/*
 * Holds an ordered list of tracks with a current index, and maps between list index and play
 * position, which differ only while shuffled. PlaylistExpander gathers tracks on the calling
 * thread, either from parallel resource arrays or from an RSS feed, and build() copies them with
 * their metadata into a new Playlist. PlaylistLoader turns a Playlist into a timestamped JSON
 * object in app-private storage and back again. Each helper keeps volatile flags so that another
 * thread can cancel it. The loader's start and finish check its state under a lock before changing
 * it.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a current-track cursor and the play modes. A screen builds it
 * with a PlaylistExpander; its PlaylistManager expands podcast feeds into episodes and keeps a
 * copy in a JSON file through a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Audio screens expand automatically; the podcast screen also refreshes on request. */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL }

    /** Same as the path the screen gives, e.g. "Audio46099/playlist_2". */
    public String id;
    public String title;
    /** Asset folder of the ASSET tracks: the first segment of the id. */
    public String folder;
    /**
     * These defaults stay when the expander gives no mode.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String artwork;
    public String language;
    public String version;
    public String genre;
    public String location;
    public String comment;
    public String link;
    /** The screen that shows one item of this list, and a fragment of its name (the folder). */
    public String activityClassName;
    public String activityNameFragment;

    /**
     * Only build() and fromJson add to this list, and both do so before the playlist is handed
     * out.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Holds -1 for no current track, or an index that the setter, previous or advanceToNext has
     * checked against the item count.
     */
    private int currentIndex = -1;
    /** Play order while shuffled; null until shuffle() first runs. */
    private int[] order;

    /**
     * Derives the folder from the id's text before the first slash. "Audio46099/playlist_2" gives
     * "Audio46099", and an id without a slash is its own folder. A null id leaves both folder and
     * activityNameFragment null.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        if (id != null) {
            int slash = id.indexOf('/');
            folder = slash < 0 ? id : id.substring(0, slash);
        }
        activityNameFragment = folder;
    }

    /**
     * True when an entry of the arrays is a podcast feed: such a list is loaded from its file or
     * expanded by the manager, the others are built straight from the arrays.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Scans only as far as the shorter array and trims each type name. A PODCAST_FEED entry
        // whose file string is empty does not count.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PODCAST_FEED.name().equals(types[i].trim()) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isLoggingEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    int size() {
        return items.size();
    }

    /** The same list (same id), whichever copy; false for null. */
    boolean isSameAs(Playlist other) {
        // Two different objects that both have null ids are never the same list.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** This very object. */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track (-1). */
    void setCurrentIndex(int index) {
        // With 3 items, an index of 5 or of -2 leaves currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Matching uses AudioItem.isSameItem, and the first match wins.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri never matches, so it gives -1 instead of finding a track whose uri is null.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 check keeps "no track" from ever counting as current, even while currentIndex is
        // -1.
        return index != -1 && index == currentIndex;
    }

    /** The row's cache key: its uri, or null for a bad index. */
    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same tracks in the same order. */
    boolean hasSameTracks(Playlist other) {
        // Only the tracks are compared; metadata, modes and the current index are ignored.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new play order for shuffle mode; the current track comes first. */
    void shuffle() {
        // Example: with 4 items and currentIndex 2, rest is [0,1,3]. Shuffled to [3,0,1], it gives
        // order [2,3,0,1]. With no current track, every index is shuffled.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        order = new int[items.size()];
        int position = 0;
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (int index : rest) {
            order[position++] = index;
        }
    }

    /**
     * Goes back one track in play order. At the first track it wraps to the last with
     * ALL_TRACKS and stays otherwise; with no current track it goes to the last.
     */
    void previous() {
        // Example without shuffle, 3 items, currentIndex 0: with OFF or ONE_TRACK the position
        // stays 0, so the track stays; with ALL_TRACKS it becomes 2. An empty list returns before
        // any index is looked up.
        int count = items.size();
        if (count == 0) {
            return;
        }
        int position = positionOf(currentIndex);
        // -1 means there is no current track, or the current track was not found in the shuffled
        // order.
        if (position == -1) {
            position = count - 1;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Goes on one track in play order. After the last track it wraps to the first with ALL_TRACKS
     * and otherwise leaves no current track (-1); with no current track it goes to the first.
     */
    void advanceToNext(AdvanceReason reason) {
        int count = items.size();
        // positionOf(-1) is -1, so with no current track this yields position 0, the first track.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            // Example: 3 items, current position 2, OFF: position 3 is past the end, so the
            // current track is cleared. With ALL_TRACKS it wraps to 0. An empty list always ends
            // at -1.
            position = repeatMode == RepeatMode.ALL_TRACKS && count > 0 ? 0 : -1;
        }
        currentIndex = position == -1 ? -1 : indexAt(position);
    }

    /**
     * Null means play order equals list order. The shuffled order is built lazily and rebuilt
     * whenever the item count no longer matches, so switching to SHUFFLE needs no separate
     * shuffle() call.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Sequential mode returns the index unchanged. Shuffle mode searches order linearly and gives
     * -1 when the index is absent.
     */
    private int positionOf(int index) {
        int[] playOrder = playOrder();
        if (playOrder == null || index == -1) {
            return index;
        }
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Inverse of positionOf. The position must be in range, as both callers check beforehand, or
     * the order lookup throws.
     */
    private int indexAt(int position) {
        int[] playOrder = playOrder();
        return playOrder == null ? position : playOrder[position];
    }

    /**
     * Builds a playlist. A screen sets the path and modes and takes the tracks from its four
     * arrays (withResources); a manager gives the id and title of the list it expands and the
     * arrays (addTracks), which runs on its worker thread: a podcast-feed entry is fetched and
     * parsed there (RSS 2.0) into one remote track per episode. cancel() may come from another
     * thread.
     */
    public static class PlaylistExpander {

        /**
         * The namespace URI that marks itunes: elements once the parser processes namespaces.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * Becomes the playlist id when the constructor was given no id.
         */
        public String path;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String detailActivityClassName;
        public String description;
        public String author;
        public String artwork;
        public String language;
        public String version;
        public String genre;
        public String location;
        public String comment;
        public String link;

        /**
         * Set by the manager's constructor. A null title is later filled from the feed's channel
         * title.
         */
        private String id;
        private String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Set by the first entry that can't be added and never cleared. It stops addTracks and
         * makes build() return null.
         */
        private boolean failed;
        /**
         * Volatile so that isPending, isRunning and cancel() see changes made on another thread.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * The feed connection currently open, kept so cancel() can disconnect it; null between
         * feeds.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not kept. Because id and title stay null, build() uses path as the id,
         * and the title remains null unless a feed supplies one.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four arrays by resource id and passes them on, so any feed among them is
         * fetched on the calling thread.
         */
        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** One track per entry of the parallel arrays; a feed entry adds its episodes. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // Stops at the first failure or at a cancel. titles, descriptions and types must be at
            // least as long as files.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                try {
                    // An unknown type name makes valueOf throw IllegalArgumentException, which is
                    // handled like a failed fetch.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].trim());
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        addFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                } catch (IllegalArgumentException | IOException | XmlPullParserException e) {
                    // After a cancel the exception is expected, because cancel() disconnects the
                    // running feed, so only failures without a cancel are logged.
                    if (!cancelled) {
                        Log.w("Playlist", "Can't add " + files[i], e);
                    }
                    failed = true;
                }
            }
            return this;
        }

        /** The playlist, or null when a track could not be added or the expander was cancelled. */
        Playlist build() {
            // Copies the gathered tracks into the new list, so later addTracks calls don't change
            // it. Null modes leave the Playlist defaults in place.
            started = true;
            Playlist playlist = null;
            if (!failed && !cancelled) {
                playlist = new Playlist(id != null ? id : path, title);
                playlist.items.addAll(tracks);
                if (shuffleMode != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                playlist.activityClassName = detailActivityClassName;
                playlist.description = description;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.language = language;
                playlist.version = version;
                playlist.genre = genre;
                playlist.location = location;
                playlist.comment = comment;
                playlist.link = link;
            }
            // Marked finished whether or not a playlist was made, so isRunning turns false in both
            // cases.
            finished = true;
            return playlist;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished && !cancelled;
        }

        /** Stops the expansion; a feed being read is cut off. */
        void cancel() {
            cancelled = true;
            // The field is copied to a local first because addFeed may clear it at any moment.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Publishes the connection before any network I/O so cancel() can cut it off. The finally
         * block clears and disconnects it on every path. The 15-second timeouts apply to
         * connecting and to each read, and any status other than 200 fails the entry.
         */
        private void addFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(address).openConnection();
            connection = feed;
            try {
                feed.setConnectTimeout(15000);
                feed.setReadTimeout(15000);
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + feed.getResponseCode());
                }
                try (InputStream in = feed.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // Namespace processing has to be on for getNamespace to return the itunes URI
                    // that readFeed tests.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding lets the parser detect the encoding from the document
                    // itself.
                    parser.setInput(in, null);
                    readFeed(parser);
                }
            } finally {
                connection = null;
                feed.disconnect();
            }
        }

        /**
         * RSS 2.0: each item with an audio enclosure becomes a track (title, description or
         * itunes:summary, pubDate, itunes:duration, itunes:author as artist, the channel title as
         * album). The channel's title, description, link, language, itunes:author, image and
         * category fill the fields that are still empty.
         */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Episodes gather here and join tracks only after the loop, each getting the channel
            // title as its album. A parse error thrown midway therefore adds none of this feed's
            // episodes.
            List<AudioItem> episodes = new ArrayList<>();
            // Non-null only between an item's start and end tags. It decides whether a title,
            // description or author belongs to an episode or to the channel.
            AudioItem episode = null;
            // True inside the channel's plain RSS image element, whose url child supplies the
            // artwork.
            boolean inImage = false;
            String channelTitle = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                String name = parser.getName();
                boolean itunes = ITUNES.equals(parser.getNamespace());
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name) && episode != null) {
                        // An item without an audio enclosure has no uri and is dropped.
                        if (episode.uri != null && episode.uri.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name) && !itunes) {
                        inImage = false;
                    }
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (itunes && "image".equals(name)) {
                    // itunes:image counts only outside items, and only when no artwork came from
                    // the screen, from an earlier image url or from an earlier itunes:image.
                    if (episode == null && artwork == null) {
                        artwork = parser.getAttributeValue(null, "href");
                    }
                } else if (itunes && "duration".equals(name)) {
                    if (episode != null) {
                        episode.durationSeconds = parseDuration(parser.nextText());
                    }
                } else if (itunes && "author".equals(name)) {
                    // Inside an item this is the episode's artist. Outside, it sets the playlist
                    // author only while the author is still empty.
                    String text = parser.nextText().trim();
                    if (episode != null) {
                        episode.artist = text;
                    } else if (author == null) {
                        author = text;
                    }
                } else if (itunes && "summary".equals(name)) {
                    String text = parser.nextText().trim();
                    // Summary only fills an empty description, while a plain description always
                    // overwrites it. A plain description therefore wins whichever order the two
                    // come in.
                    if (episode != null && episode.description == null) {
                        episode.description = text;
                    }
                } else if (itunes) {
                    // Other itunes elements are skipped here, so an itunes:title, for example,
                    // never reaches the plain title branches below.
                    continue;
                } else if ("item".equals(name)) {
                    // Each item begins as a remote-file track with no uri, which only an enclosure
                    // fills.
                    episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                } else if ("enclosure".equals(name)) {
                    String mimeType = parser.getAttributeValue(null, "type");
                    // An enclosure without a type counts as audio, and a later audio enclosure
                    // replaces an earlier url.
                    if (episode != null && (mimeType == null || mimeType.startsWith("audio/"))) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (episode != null) {
                    if ("title".equals(name)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        episode.pubDate = parser.nextText().trim();
                    }
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (inImage) {
                    if ("url".equals(name) && artwork == null) {
                        artwork = parser.nextText().trim();
                    }
                } else if ("title".equals(name)) {
                    // Taken on every channel-level title, not only the first. The last one becomes
                    // every episode's album, and the playlist title when none was given.
                    channelTitle = parser.nextText().trim();
                } else if ("description".equals(name) && description == null) {
                    description = parser.nextText().trim();
                } else if ("link".equals(name) && link == null) {
                    link = parser.nextText().trim();
                } else if ("language".equals(name) && language == null) {
                    language = parser.nextText().trim();
                } else if ("category".equals(name) && genre == null) {
                    genre = parser.nextText().trim();
                }
            }
            if (title == null) {
                title = channelTitle;
            }
            for (AudioItem item : episodes) {
                item.album = channelTitle;
            }
            tracks.addAll(episodes);
        }

        /** itunes:duration as seconds: "H:MM:SS", "M:SS" or plain seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            // Each colon-separated part multiplies the total so far by 60. Example: "1:02:03"
            // gives ((1·60)+2)·60+3 = 3723, and "75" gives 75. An empty string or "1.5" fails
            // parsing and gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was written.
     * state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the read loop. start and
         * finish check it under the object's lock before changing it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms. */
        public long timestamp;
        /**
         * The list given for writing, or the list produced by read; null on a no-argument loader
         * before a successful read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        void read(Context context, String file) throws IOException {
            // When already cancelled, nothing is read, and both state and playlist stay as they
            // are.
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the copy early. The shorter text then usually fails to parse and
                // throws, while state stays CANCELLED because finish never overwrites it.
                for (int count; (count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Not a playlist: " + file, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the file even when cancelled meanwhile: a save is left to finish. */
        void write(Context context, String file) throws IOException {
            // The result of start() is ignored, so a cancelled loader still writes but its state
            // remains CANCELLED.
            start();
            // MODE_PRIVATE replaces any existing file of that name rather than appending.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                // The same time goes into the file and into the field, so a later read restores
                // this exact value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // Needs the playlist passed to the constructor; the no-argument loader has none to
                // write.
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes("UTF-8"));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private synchronized boolean start() {
            // Refuses once cancelled. Otherwise it also restarts a loader that has already
            // finished or failed.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** A cancel that came in meanwhile stands. */
        private synchronized void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are left out of the
         * file and come back as null through fromJson's optString defaults.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playbackState", playlist.playbackState.name());
            // Stored so that the reloaded list resumes at the same row; the shuffle order is not
            // stored and playOrder rebuilds it on first use.
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("language", playlist.language);
            json.put("version", playlist.version);
            json.put("genre", playlist.genre);
            json.put("location", playlist.location);
            json.put("comment", playlist.comment);
            json.put("link", playlist.link);
            json.put("activityClassName", playlist.activityClassName);
            json.put("activityNameFragment", playlist.activityNameFragment);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("description", item.description);
                track.put("pubDate", item.pubDate);
                track.put("durationSeconds", item.durationSeconds);
                track.put("type", item.type.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Required keys are shuffleMode, repeatMode, playbackState, items and currentIndex, plus
         * each track's uri and type. Any other missing key becomes null, or 0 for durationSeconds.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            // The stored folder replaces the one the constructor derived from the id, and becomes
            // null when the key is missing.
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.language = json.optString("language", null);
            playlist.version = json.optString("version", null);
            playlist.genre = json.optString("genre", null);
            playlist.location = json.optString("location", null);
            playlist.comment = json.optString("comment", null);
            playlist.link = json.optString("link", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.activityNameFragment = json.optString("activityNameFragment", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                item.pubDate = track.optString("pubDate", null);
                item.durationSeconds = track.optInt("durationSeconds");
                playlist.items.add(item);
            }
            // Set after the items are added because setCurrentIndex checks against the item count.
            // A stored index that is out of range becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
